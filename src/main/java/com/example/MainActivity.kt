/*
 * Starts the app's activity. On creation it writes a demo lecture session into the local database
 * if none exists with id 1, then builds the Compose UI. The database work runs on a background
 * coroutine tied to the activity's lifecycle. setContent runs right away on the main thread, so
 * the first frames can appear before the seed row is written. The UI is wrapped in a dark theme
 * with right-to-left layout forced, and it receives one LectureViewModel held by the activity.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.lifecycleScope
import com.example.data.local.AppDatabase
import com.example.data.model.LectureSession
import com.example.ui.LectureViewModel
import com.example.ui.theme.JaheshDarkBackground
import com.example.ui.theme.JaheshTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate creates the instance lazily on first read, here inside setContent.
     * It keeps the same instance across configuration changes such as rotation, so its state
     * outlives activity recreation.
     */
    private val viewModel: LectureViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the content is laid out behind the status and navigation
        // bars from the first frame.
        enableEdgeToEdge()
        
        // Seed the demo session into the database on startup if it's absent
        lifecycleScope.launch(Dispatchers.IO) {
            // Runs on Dispatchers.IO because opening the database and the synchronous lookup below
            // would block the main thread. lifecycleScope cancels this coroutine if the activity
            // is destroyed before it finishes.
            val db = AppDatabase.getDatabase(applicationContext)
            val dao = db.lectureDao()
            // Id 1 is the fixed id given to the seeded session below, so this lookup makes seeding
            // happen once. On later launches the row is found and nothing is inserted.
            val existing = dao.getLectureByIdSync(1)
            if (existing == null) {
                // Seed Session 4 (CNNs)
                val sessionDate = System.currentTimeMillis() - (1000 * 60 * 60 * 24) // 1 day ago
                // createdAt is one day before now: 1000*60*60*24 = 86,400,000 ms, which fits in an
                // Int before being subtracted from the Long clock. durationSeconds 90*60 gives
                // 5,400 seconds. audioPath is null, so the session has no recorded file path, and
                // its status is set to COMPLETED.
                val session4 = LectureSession(
                    id = 1,
                    title = "جلسه ۴: هوش مصنوعی و شبکه‌های عصبی پیچشی (CNN)",
                    subject = "مهندسی کامپیوتر و هوش مصنوعی",
                    instructor = "دکتر نمونه",
                    createdAt = sessionDate,
                    durationSeconds = 90 * 60,
                    audioPath = null,
                    audioFileSize = 45000000,
                    transcript = "به نام خدا. سلام به همه دوستان عزیز، به جلسه چهارم درس یادگیری عمیق خوش آمدید.\nامروز مبحث بسیار مهم شبکه‌های عصبی کانولوشنی یا همون CNNها رو باهم شروع می‌کنیم.\nاگر یادتون باشه در جلسات قبلی درباره شبکه‌های چندلایه پرسپترون (MLP) صحبت کردیم و دیدیم که برای پردازش تصاویر دوبعدی، وقتی تعداد پیکسل‌ها زیاد میشه، تعداد وزن‌ها سرسام‌آور رشد می‌کنه و منجر به بیش‌برازش (Overfitting) شدید میشه.\nراه حل انقلابی برای این مشکل، استفاده از عمل کانولوشن (Convolution) و وزن‌های اشتراکی (Parameter Sharing) است.\nعمل کانولوشن دوبعدی از طریق لغزاندن یک ماتریس وزن کوچک به نام فیلتر یا کرنل روی تصویر ورودی انجام میشه.\nفرمول خروجی لایه کانولوشن با احتساب گام حرکت یا Stride و مقدار حاشیه‌گذاری یا Padding برابر است با:\nOutput Size = ((Input Size - Kernel Size + 2 * Padding) / Stride) + 1\nهمچنین بعد از کانولوشن، حتماً از توابع فعال‌سازی غیرخطی مثل ReLU استفاده می‌کنیم و در ادامه لایه‌های Pooling مانند MaxPooling برای کاهش ابعاد فضایی و ایجاد ثبات در برابر انتقال یا Translation Invariance به کار گرفته میشن.\nحتماً توجه داشته باشید که این فرمول و نحوه محاسبه تعداد پارامترهای هر لایه کانولوشن از سوالات قطعی آزمون پایان‌ترم خواهد بود.",
                    notesMarkdown = "# جزوه علمی و آکادمیک: شبکه‌های عصبی پیچشی (Convolutional Neural Networks)\n\n## ۱. اهداف آموزشی جلسه\n- درک تفاوت بنیادین میان شبکه‌های چندلایه سنتی (MLP) و شبکه‌های کانولوشنی (CNN).\n- یادگیری ساختار عملگر کانولوشن، مفهوم فیلترها (Kernels) و وزن‌های اشتراکی (Parameter Sharing).\n- تسلط بر نحوه محاسبه ابعاد خروجی با پارامترهای Stride و Padding.\n- آشنایی با لایه‌های تجمیع (Pooling) و نحوه اثرگذاری آنها بر ثبات فضایی.\n\n---\n\n## ۲. چرا به CNN نیاز داریم؟\nدر شبکه‌های عصبی Fully-Connected، تصویر ورودی به صورت یک بردار یک‌بعدی باز می‌شود. این کار دو اشکال اساسی ایجاد می‌کند:\n1. **از دست رفتن اطلاعات مجاورت مکانی (Spatial Locality)**: ساختار دوبعدی تصویر نابود می‌شود.\n2. **انفجار پارامترها**: برای یک تصویر رنگی 1000×1000، لایه اول بیش از ۳ میلیون وزن نیاز دارد!\n\nشبکه‌های CNN با استفاده از دو خاصیت کلیدی این مشکل را حل می‌کنند:\n- **اتصالات موضعی (Local Connectivity)**: هر نورون فقط به پنجره کوچکی از تصویر متصل است.\n- **اشتراک پارامترها (Weight Sharing)**: یک فیلتر در تمام نقاط تصویر لغزانده می‌شود.\n\n---\n\n## ۳. فرمول محاسبه ابعاد خروجی کانولوشن\nفرض کنید تصویر ورودی دارای بعد W_in، اندازه کرنل K، حاشیه‌گذاری P (Padding) و گام حرکت S (Stride) باشد:\n\n```\nW_out = floor((W_in - K + 2P) / S) + 1\n```\n\n> ⚠️ **نکته امتحانی مهم استاد:**\n> اگر پدینگ از نوع Same Padding باشد (یعنی اندازه ورودی و خروجی یکسان بماند) با فرض گام S=1، مقدار پدینگ برابر است با: P = (K - 1) / 2. حتماً اندازه کرنل را فرد در نظر بگیرید (مثلاً ۳×۳ یا ۵×۵).\n\n---\n\n## ۴. اجزای اصلی معماری CNN\n1. **لایه کانولوشن (Conv Layer)**: استخراج ویژگی‌های بصری نظیر لبه‌ها، بافت‌ها و اشکال هندسی.\n2. **تابع فعال‌سازی ReLU**: اعمال ویژگی غیرخطی با رابطه f(x) = max(0, x).\n3. **لایه تجمیع بیشینه (Max Pooling)**: کاهش وضوح تصویر به نصف بدون پارامتر قابل آموزش جهت کاهش بار محاسباتی.\n4. **لایه‌های کاملاً متصل (Dense / FC Layers)**: دسته‌بندی نهایی در انتهای شبکه.\n\n---\n\n## ۵. مثال کاربردی حل‌شده\n- **ورودی:** تصویر ورودی با ابعاد 32 * 32 * 3\n- **لایه اول:** ۱۶ فیلتر با ابعاد 3 * 3، با Padding = 1 و Stride = 1\n- **محاسبه بعد خروجی:**\n  - W_out = ((32 - 3 + 2 * 1) / 1) + 1 = 32\n  - پس بعد خروجی برابر است با: 32 * 32 * 16\n- **تعداد وزن‌های قابل آموزش این لایه:**\n  - Weights = (3 * 3 * 3 + 1) * 16 = 28 * 16 = 448 پارامتر (بسیار کم‌حجم و بهینه).\n\n---\n\n## ۶. خودآزمایی و سوالات تمرینی جلسه\n۱. چرا اندازه کرنل در اکثر معماری‌های مدرن به صورت فرد (مانند ۳ یا ۵) انتخاب می‌شود؟\n۲. تفاوت میان Valid Padding و Same Padding چیست؟\n۳. چگونه لایه Max Pooling باعث ایجاد خاصیت Translation Invariance می‌شود؟",
                    status = "COMPLETED"
                )
                // The existence check and this insert are separate calls. What happens on a clash
                // at id 1 therefore depends on the DAO's insert conflict rule.
                dao.insertLecture(session4)
            }
        }
        
        // setContent does not wait for the seeding coroutine above. The UI is composed at once,
        // whether or not the row has been written yet.
        setContent {
            // Dark theme is fixed to true rather than following the system setting.
            JaheshTheme(darkTheme = true) {
                // Provides Rtl as the layout direction to everything composed inside. Start and
                // end alignment and padding therefore mirror for right-to-left text, whatever the
                // device locale.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = JaheshDarkBackground
                    ) {
                        // The activity-scoped ViewModel is passed in explicitly rather than
                        // created inside the composable.
                        JaheshAppNav(viewModel = viewModel)
                    }
                }
            }
        }
    }
}
