package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.iiop.Connection;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The ORB with its transport: one Connection per TCP socket, client side on connect, server side
 * on accept, each with its own reader thread that runs doReaderWorkOnce until the socket closes.
 */
public class ORB extends com.ibm.rmi.iiop.ORB {
  public static ServiceContext createServiceContext(int id, byte[] data) {
    return new ServiceContext(id, data);
  }

  public Connection connect(String host, int port) throws IOException {
    return start(new Socket(host, port), null, false);
  }

  /**
   * Accepts on the socket on a thread of its own until the socket is closed.
   */
  public void listen(final ServerSocket serverSocket, final ServerGIOP server) {
    daemon(() -> {
      try {
        while (true) {
          start(serverSocket.accept(), server, true);
        }
      } catch (IOException e) {
        if (ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.exception(4104L, this, "listen:%C%", e);
        }
      }
    }, "ORB listener " + serverSocket.getLocalPort());
  }

  public Connection start(Socket socket, ServerGIOP server, boolean isServer) throws IOException {
    final Connection conn = new Connection(this, server, isServer);
    final TransportConnection tc = new TransportConnection(socket);
    conn.setStreams(socket.getInputStream(), socket.getOutputStream(), tc);
    daemon(() -> {
      try {
        while (!tc.isRemoved()) {
          conn.doReaderWorkOnce();
        }
      } catch (Exception e) {
        if (ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.exception(4104L, this, "reader:%C%", e);
        }
      }
    }, "ORB reader " + socket.getLocalPort());
    return conn;
  }

  private static void daemon(Runnable r, String name) {
    Thread t = new Thread(r, name);
    t.setDaemon(true);
    t.start();
  }
}
