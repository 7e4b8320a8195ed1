package com.zalvotor.restaurantapp;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Apache SSLSocketFactory whose sockets come from a TLS SSLContext with the default key and trust
 * managers. These overrides do not use the truststore passed to super.
 */
public class TrustingSSLSocketFactory extends SSLSocketFactory
{
	/**
	 * Initialized before the constructor body runs. A missing TLS provider surfaces as the
	 * constructor's NoSuchAlgorithmException.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public TrustingSSLSocketFactory(KeyStore truststore) throws 
	NoSuchAlgorithmException, KeyManagementException, 
	KeyStoreException, UnrecoverableKeyException
	{
		super(truststore);

		// Default trust managers validate the server certificate chain
		sslContext.init(null, null, null);
	}

	@Override
	public Socket createSocket() throws IOException
	{
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		// Layers TLS over an already connected socket. autoClose also closes that socket when the
		// TLS socket closes. The host name is checked as the parent does.
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}
}
