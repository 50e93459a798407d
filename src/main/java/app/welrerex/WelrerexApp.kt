package app.welrerex

import android.app.Application

/**
 * WelrerexApp.
 *
 * dependency graph 만들기 + 크래시 글로벌 핸들러 설치.
 */
class WelrerexApp : Application() {
    lateinit var graph: Graph

    override fun onCreate() {
        super.onCreate()
        // 밖에서 미리 넣어 둔 graph가 없을 때만 기본 graph를 만든다.
        if (!::graph.isInitialized) graph = Graph(this)
        // Runs on every start, after graph is set, whether it was injected or built here.
        graph.errors.install()
    }
}
