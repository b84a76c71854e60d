/*
 * Turns an HTTP response body into a typed transit result. parse reads the whole body into memory,
 * wraps the bytes in a ByteArrayInputStream and hands that to the subclass's parseStream. Each
 * nested subclass creates a fresh handler, runs parseXmlDeflate or parseXmlGZip on the stream and
 * returns the list, sparse array or object that handler built. Because handlers are created per
 * call, a parser instance keeps no state between responses. Exceptions from the handlers pass
 * through parse to the caller, except in LenientParser.
 */
package app.parser

import android.util.SparseArray
import app.extensions.parseXmlDeflate
import app.extensions.parseXmlGZip
import app.parser2.BusParser
import app.parser2.LocationHandler
import app.parser2.LocationParser
import app.parser2.PolylineParser
import app.parser2.PolylineParser.PathPolyline
import app.parser2.RegionHandler
import app.parser2.RouteHandler
import app.parser2.RouteParser
import app.parser2.StationDetailHandler
import app.parser2.StationParser
import app.parser2.TrainInfoHandler
import app.transit.BikeStation
import app.transit.Bus
import app.transit.BusRoute
import app.transit.Place2
import app.transit.Route
import app.transit.TripRegion
import estimation.Estimation
import railway.TrainInfo
import okhttp3.ResponseBody
import org.xml.sax.SAXException
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import javax.xml.parsers.ParserConfigurationException

abstract class ResponseParser<T> {
    /**
     * Declared broadly because bytes() can fail with I/O errors and parseStream can throw
     * parser-configuration or SAX errors; bytes() consumes the body, so each ResponseBody can be
     * parsed once.
     */
    @Throws(Exception::class)
    fun parse(value: ResponseBody): T {
        val inputStream = ByteArrayInputStream(value.bytes())
        return parseStream(inputStream)
    }

    /**
     * Implementations receive an in-memory stream, so reading it never waits on the network.
     */
    @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
    protected abstract fun parseStream(inputStream: InputStream): T

    /**
     * Uses the deflate-named extension, as do every subclass except ItemListParser,
     * RecordListParser and HandlerListParser.
     */
    class EntryListParser : ResponseParser<List<BikeStation>>() {
        @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
        override fun parseStream(inputStream: InputStream): List<BikeStation> {
            val parser = StationParser()
            parser.parseXmlDeflate(inputStream)
            return parser.stations
        }
    }

    /**
     * One of three subclasses that call the gzip-named extension instead of the deflate one.
     */
    class ItemListParser : ResponseParser<List<BusRoute>>() {
        @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
        override fun parseStream(inputStream: InputStream): List<BusRoute> {
            val parser = RouteParser()
            parser.parseXmlGZip(inputStream)
            return parser.items
        }
    }

    /**
     * Returns the handler's details as a SparseArray keyed by int, not a list.
     */
    class SparseArrayParser : ResponseParser<SparseArray<Estimation>>() {
        @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
        override fun parseStream(inputStream: InputStream): SparseArray<Estimation> {
            val parser = StationDetailHandler()
            parser.parseXmlDeflate(inputStream)
            return parser.details
        }
    }

    /**
     * RecordListParser and HandlerListParser both yield List<Place2>, but through different
     * handlers: LocationParser here and LocationHandler below.
     */
    class RecordListParser : ResponseParser<List<Place2>>() {
        @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
        override fun parseStream(inputStream: InputStream): List<Place2> {
            val parser = LocationParser()
            parser.parseXmlGZip(inputStream)
            return parser.locations
        }
    }

    class HandlerListParser : ResponseParser<List<Place2>>() {
        @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
        override fun parseStream(inputStream: InputStream): List<Place2> {
            val parser = LocationHandler()
            parser.parseXmlGZip(inputStream)
            return parser.locations
        }
    }

    class SegmentListParser : ResponseParser<List<PathPolyline>>() {
        @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
        override fun parseStream(inputStream: InputStream): List<PathPolyline> {
            val parser = PolylineParser()
            parser.parseXmlDeflate(inputStream)
            return parser.paths
        }
    }

    /**
     * Unlike the list parsers, yields a single Route taken from RouteHandler.
     */
    class ConfigParser : ResponseParser<Route>() {
        @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
        override fun parseStream(inputStream: InputStream): Route {
            val parser = RouteHandler()
            parser.parseXmlDeflate(inputStream)
            return parser.route
        }
    }

    class FeedListParser : ResponseParser<List<TripRegion>>() {
        @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
        override fun parseStream(inputStream: InputStream): List<TripRegion> {
            val parser = RegionHandler()
            parser.parseXmlDeflate(inputStream)
            return parser.regions
        }
    }

    class ResultParser : ResponseParser<TrainInfo>() {
        @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
        override fun parseStream(inputStream: InputStream): TrainInfo {
            val parser = TrainInfoHandler()
            parser.parseXmlDeflate(inputStream)
            return parser.trainInfo
        }
    }

    /**
     * Catches every Exception from parsing, so callers get a possibly partial Bus or null instead
     * of an error and cannot tell a failed parse from a complete one by the result alone.
     */
    class LenientParser : ResponseParser<Bus?>() {
        override fun parseStream(inputStream: InputStream): Bus? {
            val parser = BusParser()
            try {
                parser.parseXmlDeflate(inputStream)
            } catch (ignored: Exception) {
                // parse failure: return whatever the parser collected so far
            }
            // Reflects only what BusParser collected before a failure, if any: null when no <b> was read.
            return parser.bus
        }
    }
}
