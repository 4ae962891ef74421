package ble.tools.data

/**
 * Интерфейс для ответов от базы
 */
interface Req {
	/**
	 * The result is untyped and may be null; implementers must check it.
	 */
	fun res(res: Any?)
}
