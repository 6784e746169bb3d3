// Stand-in for the network (see README): the app keeps its https URLs, and this routes the hosts it talks
// to (its own server, Overpass, Nominatim, Open-Meteo, the Vosk model downloads) to the stub server at the
// address in the system property oscar.net. Nothing else leaves the machine.
package stubs

import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object Routing {
    val HOSTS = setOf("voicepack.example", "overpass-api.de", "nominatim.openstreetmap.org", "api.open-meteo.com", "alphacephei.com")

    private val https = object : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            val to = System.getProperty("oscar.net") ?: throw IOException("oscar.net is not set")
            if (u.host !in HOSTS) throw IOException("no network here for ${u.host}")
            return URL("http://$to${u.file}").openConnection()
        }
    }

    /** Installs the routing once per JVM. */
    fun install() {
        try {
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") https else null }
        } catch (_: Error) {
            // already installed in this JVM
        }
    }
}
