package brilato.util

import org.zeromq.SocketType
import org.zeromq.ZContext
import org.zeromq.ZMQ

/**
 * ZeroMQ sockets from one shared context; the type is ZeroMQ's number for it, such as ZMQ.PUB.
 */
object MQUtils {

    /**
     * Shared by every socket made here.
     */
    private val context = ZContext()

    fun getBoundedSocket(type: Int, endpoint: String): ZMQ.Socket {
        // Maps ZeroMQ's number for the type, such as ZMQ.PUB, to its SocketType.
        val socket = context.createSocket(SocketType.type(type))
        // Binding fails when another socket already holds the endpoint.
        socket.bind(endpoint)
        return socket
    }

    fun getConnectedSocket(type: Int, endpoint: String): ZMQ.Socket {
        val socket = context.createSocket(SocketType.type(type))
        socket.connect(endpoint)
        return socket
    }
}
