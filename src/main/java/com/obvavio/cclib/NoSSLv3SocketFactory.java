package com.obvavio.cclib;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps an SSLSocketFactory and takes SSLv3 out of the enabled protocols of every socket it
 * creates, so a connection never falls back to SSLv3. Everything else is left to the wrapped
 * factory.
 */
public class NoSSLv3SocketFactory extends SSLSocketFactory
{
	private final SSLSocketFactory delegate;

	public NoSSLv3SocketFactory(SSLSocketFactory delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public String[] getDefaultCipherSuites()
	{
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites()
	{
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
	{
		return noSSLv3(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket() throws IOException
	{
		return noSSLv3(delegate.createSocket());
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException
	{
		return noSSLv3(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return noSSLv3(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return noSSLv3(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return noSSLv3(delegate.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * Sockets that are not SSLSockets are returned as they are.
	 */
	private Socket noSSLv3(Socket socket)
	{
		if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			List<String> protocols = new ArrayList<String>();
			for (String protocol : sslSocket.getEnabledProtocols()) {
				if (!protocol.equalsIgnoreCase("SSLv3"))
					protocols.add(protocol);
			}
			sslSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
		}
		return socket;
	}
}
