package app.network.parser

import app.parser.ResponseParser
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

object JsonSupport {

    /**
     * Reads a body with the ResponseParser whose result type is the declared one. Any other type
     * is declined, so a converter added after this one (Gson) takes it.
     */
    val converterFactory: Converter.Factory = object : Converter.Factory() {
        override fun responseBodyConverter(
            type: Type,
            annotations: Array<out Annotation>,
            retrofit: Retrofit
        ): Converter<ResponseBody, *>? {
            val requestName = annotations.filterIsInstance<RequestName>().firstOrNull()?.value
            val parser = parsers(requestName).firstOrNull { typeKey(parsedType(it)) == typeKey(type) }
                ?: return null
            return Converter<ResponseBody, Any?> { body -> parser.parse(body) }
        }

        /**
         * The raw type and, for a generic one such as List<Place2>, the raw type of its argument.
         */
        private fun typeKey(type: Type): List<Class<*>> =
            if (type is ParameterizedType) listOf(getRawType(type), getRawType(getParameterUpperBound(0, type)))
            else listOf(getRawType(type))
    }

    /**
     * Both place parsers give List<Place2>: a "passby" answer holds stops, read by LocationHandler;
     * the other place answers hold routes, read by LocationParser.
     */
    private fun parsers(requestName: String?): List<ResponseParser<*>> = listOf(
        ResponseParser.EntryListParser(),
        ResponseParser.ItemListParser(),
        ResponseParser.SparseArrayParser(),
        if (requestName == "passby") ResponseParser.HandlerListParser() else ResponseParser.RecordListParser(),
        ResponseParser.SegmentListParser(),
        ResponseParser.ConfigParser(),
        ResponseParser.FeedListParser(),
        ResponseParser.ResultParser(),
        ResponseParser.LenientParser(),
    )

    private fun parsedType(parser: ResponseParser<*>): Type =
        (parser.javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
}
