/*
 * Exposes badge-number setters and two device lookups to JavaScript callers by forwarding each
 * call to the matching UTSBadgeNum method. Each setter passes params through unchanged and adapts
 * only the callback: it builds a Kotlin function that re-invokes the UTSCallback with the
 * UTSJSONObject result. That function is stored in the callback's fnJS, so passing the same
 * callback again, to any of these setters, reuses it. The two getters read UTSBadgeNum values
 * directly.
 */
package uts.sdk.modules.wrsUtsBadgenum

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Open subclass of UTSBadgeNum whose only members sit in the companion object, so callers reach
 * them without an instance.
 */
open class UTSBadgeNumByJs: UTSBadgeNum() {
    companion object  {
        // The JS callback is wrapped once and cached in fnJS for later calls
        @Throws(Exception::class)
        fun setBadgeNumByJs(params:UTSJSONObject,callback:UTSCallback) {
            // The callback is non-null here, so a wrapper is always passed. The run block runs
            // only when fnJS is null; it assigns the wrapper and returns it, so the elvis yields
            // the cached function on both paths. The cast assumes whatever is held in fnJS accepts
            // a UTSJSONObject and returns Unit.
            UTSBadgeNum.setBadgeNum(params, (callback.fnJS ?: run {
                callback.fnJS = fun(res:UTSJSONObject) {
                    callback.invoke(res)
                }
                callback.fnJS
            }) as (resp:UTSJSONObject) -> Unit)
        }

        fun setBadgeNumHuaweiByJs(params:UTSJSONObject,callback:UTSCallback?) {
             // Unlike setBadgeNumByJs, the callback is optional: a null callback reaches
             // setBadgeNumHuawei as null rather than as a wrapper, and every vendor setter below
             // follows this same pattern.
             UTSBadgeNum.setBadgeNumHuawei(params, if (callback == null) null else (callback.fnJS ?: run {
                  callback.fnJS = fun(res:UTSJSONObject) {
                       callback.invoke(res)
                  }
                  callback.fnJS
             }) as (resp:UTSJSONObject) -> Unit)
        }

        fun setBadgeNumHonorByJs(params:UTSJSONObject,callback:UTSCallback?){
            UTSBadgeNum.setBadgeNumHonor(params, if (callback == null) null else (callback.fnJS ?: run {
                 callback.fnJS = fun(res:UTSJSONObject) {
                      callback.invoke(res)
                 }
                 callback.fnJS
            }) as (resp:UTSJSONObject) -> Unit)
        }

        fun setBadgeNumXiaomiByJs(params:UTSJSONObject,callback:UTSCallback?) {
            UTSBadgeNum.setBadgeNumXiaomi(params, if (callback == null) null else (callback.fnJS ?: run {
                callback.fnJS = fun(res:UTSJSONObject) {
                    callback.invoke(res)
                }
                callback.fnJS
            }) as (resp:UTSJSONObject) -> Unit)
        }
        
        @Throws(Exception::class)
        fun setBadgeNumVivoByJs(params:UTSJSONObject,callback:UTSCallback?) {
            UTSBadgeNum.setBadgeNumVivo(params, if (callback == null) null else (callback.fnJS ?: run {
                 callback.fnJS = fun(res:UTSJSONObject) {
                      callback.invoke(res)
                 }
                 callback.fnJS
            }) as (resp:UTSJSONObject) -> Unit)
        }

        fun setBadgeNumMeiZuByJs(params:UTSJSONObject,callback:UTSCallback?) {
            UTSBadgeNum.setBadgeNumMeiZu(params, if (callback == null) null else (callback.fnJS ?: run {
                 callback.fnJS = fun(res:UTSJSONObject) {
                      callback.invoke(res)
                 }
                 callback.fnJS
            }) as (resp:UTSJSONObject) -> Unit)
        }

        fun setBadgeNumOPPOByJs(params:UTSJSONObject,callback:UTSCallback?) {
            UTSBadgeNum.setBadgeNumOPPO(params, if (callback == null) null else (callback.fnJS ?: run {
                 callback.fnJS = fun(res:UTSJSONObject) {
                      callback.invoke(res)
                 }
                 callback.fnJS
            }) as (resp:UTSJSONObject) -> Unit)
        }

        fun setBadgeNumSamsungByJs(params:UTSJSONObject,callback:UTSCallback?) {
           UTSBadgeNum.setBadgeNumSamsung(params, if (callback == null) null else (callback.fnJS ?: run {
                 callback.fnJS = fun(res:UTSJSONObject) {
                      callback.invoke(res)
                 }
                 callback.fnJS
            }) as (resp:UTSJSONObject) -> Unit)
        }

        fun setBadgeNumOtherByJs(params:UTSJSONObject,callback:UTSCallback?) {
            UTSBadgeNum.setBadgeNumOther(params, if (callback == null) null else (callback.fnJS ?: run {
                 callback.fnJS = fun(res:UTSJSONObject) {
                      callback.invoke(res)
                 }
                 callback.fnJS
            }) as (resp:UTSJSONObject) -> Unit)  
        }

        /**
         * Returns UTSBadgeNum.manufacturer as it is, with no mapping or normalisation.
         */
        fun getManufacturerByJs():String {
            return UTSBadgeNum.manufacturer;
        }

        fun getSystemPropertiesByJs(key:String):String {
            // A null result from getSystemProperties becomes an empty string, so JS callers always
            // receive a String and never null.
            return UTSBadgeNum.getSystemProperties(key) ?: "";
        }
    }
       
}
