// Stand-in for the licence server that JaheshAuthManager calls (/api/app-auth and
// /api/app-auth/verify). It is not the real server and never grants a licence: every request is
// refused with 401, so the app's licence check stays in force in every run and test.
package com.example.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class LicenceServerStub {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The address to give as the jahesh.auth.url system property. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/app-auth") { exchange ->
            exchange.requestBody.readBytes()
            val body = """{"success":false,"authenticated":false,"message":"این نسخه لایسنس معتبری ندارد؛ سرور لایسنس ورود را نپذیرفت."}"""
                .toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(401, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
