package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.auth.AuthResult
import com.example.ui.LectureViewModel
import com.example.ui.theme.JaheshDarkBackground
import com.example.ui.theme.JaheshDarkSurfaceCard
import com.example.ui.theme.JaheshFlameRed
import com.example.ui.theme.JaheshGoldPrimary
import com.example.ui.theme.JaheshTextSecondaryDark
import kotlinx.coroutines.launch

/**
 * Licence sign-in. The manager checks the fields and the server; this screen shows its message.
 */
@Composable
fun LoginScreen(viewModel: LectureViewModel, onLoggedIn: () -> Unit) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var renewUrl by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("جهش‌یار", color = JaheshGoldPrimary, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text("دستیار هوشمند جزوه‌نویسی کلاس", color = JaheshTextSecondaryDark, fontSize = 14.sp)
        Spacer(Modifier.height(24.dp))
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = JaheshDarkSurfaceCard)
        ) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("ورود با حساب لایسنس", fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    label = { Text("نام کاربری یا شماره موبایل") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("رمز عبور یا کلید لایسنس") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth()
                )
                message?.let { Text(it, color = JaheshFlameRed, fontSize = 13.sp) }
                renewUrl?.let { Text("تمدید اشتراک: $it", color = JaheshGoldPrimary, fontSize = 13.sp) }
                Button(
                    onClick = {
                        isLoading = true
                        message = null
                        renewUrl = null
                        scope.launch {
                            when (val result = viewModel.authManager.login(username, password)) {
                                is AuthResult.Success -> onLoggedIn()
                                is AuthResult.Expired -> {
                                    message = result.message
                                    renewUrl = result.renewUrl
                                }
                                is AuthResult.Error -> message = result.message
                            }
                            isLoading = false
                        }
                    },
                    enabled = !isLoading,
                    colors = ButtonDefaults.buttonColors(containerColor = JaheshGoldPrimary, contentColor = JaheshDarkBackground),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    if (isLoading) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = JaheshDarkBackground, strokeWidth = 2.dp)
                    } else {
                        Text("ورود", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
