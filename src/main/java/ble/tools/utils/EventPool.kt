/*
 * Keeps a list of listener objects and calls a method on each by name through reflection. For each
 * listener, call takes the first public method, inherited ones included, whose name matches,
 * ignoring parameter types. It invokes that method with the given arguments, and listeners without
 * such a method are skipped.
 */
package ble.tools.utils

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

class EventPool<T : Any> {
    private val events = ArrayList<T>()

    fun pushEvent(element: T) {
        events.add(element)
    }

    fun remove(element: T) {
        events.remove(element)
    }

    fun call(methodName: String, vararg args : Any?){
        try {
            var method: Method? = null
            for (i in 0 until events.size) {
                method = null
                for (met in events[i]::class.java.methods) {
                    if (met.name == methodName) {
                        method = met
                        break
                    }
                }
                if (args == null) {
                    if (method != null) {
                        method.invoke(events[i])
                    }
                } else {
                    if (method != null) {
                        method.invoke(events[i], *args)
                    }
                }
            }
        } catch (e: NoSuchMethodException) {
            // Any of these exceptions ends the whole loop, so listeners after the failing one are
            // not called.
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
    }
}
