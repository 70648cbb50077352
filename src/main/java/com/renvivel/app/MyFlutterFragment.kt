/*
 * Flutter fragment that attaches to a cached engine when one is registered under a fixed id, and
 * survives teardown after the native side has gone. onDestroyView sets a flag that
 * shouldDestroyEngineWithHost reads, so once the view is torn down the engine is kept alive. Both
 * onDestroyView and onDetach swallow only the RuntimeException whose message reports that
 * FlutterJNI is detached. Every other exception is rethrown unchanged.
 */
package com.renvivel.app

import android.os.Bundle
import android.util.Log
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.engine.FlutterEngineCache

class MyFlutterFragment : FlutterFragment() {
    /**
     * Set once in onDestroyView and never reset, so every later shouldDestroyEngineWithHost call
     * on this instance returns false.
     */
    private var isOnDestroyView = false

    override fun onDestroyView() {
        Log.w("lxk", "MyFlutterFragment---onDestroyView")
        LogUtilPrintFile.saveLog("MyFlutterFragment---onDestroyView", context)
        isOnDestroyView = true
        
        try {
            super.onDestroyView()
        } catch (e: RuntimeException) {
            // 处理 FlutterJNI 已经分离的情况
            if (e.message?.contains("FlutterJNI is not attached to native") == true) {
                Log.w(
                    "lxk",
                    "MyFlutterFragment---onDestroyView: FlutterJNI already detached, ignoring error"
                )
                LogUtilPrintFile.saveLog(
                    "MyFlutterFragment---onDestroyView: FlutterJNI already detached",
                    context
                )
                // 忽略这个错误，继续清理
            } else {
                throw e
            }
        }
    }

    override fun onDetach() {
        Log.w("lxk", "MyFlutterFragment---onDetach")
        LogUtilPrintFile.saveLog("MyFlutterFragment---onDetach", context)
        
        try {
            super.onDetach()
        } catch (e: RuntimeException) {
            // 处理 FlutterJNI 已经分离的情况
            if (e.message?.contains("FlutterJNI is not attached to native") == true) {
                Log.w(
                    "lxk",
                    "MyFlutterFragment---onDetach: FlutterJNI already detached, ignoring error"
                )
                LogUtilPrintFile.saveLog(
                    "MyFlutterFragment---onDetach: FlutterJNI already detached",
                    context
                )
            } else {
                throw e
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun getCachedEngineId(): String? {
        // When the cache holds an engine under this id, the fragment attaches to it instead of
        // starting its own. Otherwise the id the base class resolves is used.
        if (FlutterEngineCache.getInstance().get("flutter_engine_main") != null) {
            Log.w("lxk", "MyFlutterFragment--eng != null-getCachedEngineId")
            return "flutter_engine_main"
        }
        return super.getCachedEngineId()
    }

    /**
     * Example: after onDestroyView has run this returns false whatever the arguments say. Before
     * that point the base class decides.
     */
    override fun shouldDestroyEngineWithHost(): Boolean {
        Log.w("lxk", "MyFlutterFragment---shouldDestroyEngineWithHost")
        LogUtilPrintFile.saveLog(
            "MyFlutterFragment---shouldDestroyEngineWithHost---isonDestroyView:" + isOnDestroyView,
            context
        )
        
        // 在 onDestroyView 之后不销毁引擎
        if (isOnDestroyView) {
            return false
        }
        
        return super.shouldDestroyEngineWithHost()
    }
}
