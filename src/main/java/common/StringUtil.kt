package common

object StringUtil {
    @JvmStatic
    fun isEmpty(value: String?): Boolean = value.isNullOrEmpty()
}
