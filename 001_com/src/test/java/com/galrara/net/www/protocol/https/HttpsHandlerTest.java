/*
 * Runs real https requests through the project's protocol handler against an in-process
 * HttpsServer on a loopback port, checking GET, POST, disconnect and a refused connection.
 * startServer makes a key pair with keytool, points the JVM trust store at it so the client
 * accepts the server, and starts a handler that records each request on a queue. The handler
 * replies with BODY, or with an echo of the posted bytes. Each test clears that queue first, then
 * reads back exactly what the server saw.
 */
package com.galrara.net.www.protocol.https;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * https URLs through the project's handler, on the stand-in secure socket, against a local
 * HTTPS server whose certificate is made at run time.
 */
public class HttpsHandlerTest
{
    /**
     * URL looks for a class named prefix + ".https.Handler", so this prefix routes https URLs to
     * this package's handler.
     */
    static
    {
        // Before the first https URL of the JVM: the JVM keeps the handler it finds first.
        System.setProperty("java.protocol.handler.pkgs", "com.galrara.net.www.protocol");
    }

    private static final String PASSWORD = "changeit";
    /** Served for GET; byte 0xff in the middle must not read as the end of the stream. */
    private static final byte[] BODY = "body \u00ff to the end".getBytes(StandardCharsets.ISO_8859_1);

    private static File iDir;
    private static HttpsServer iServer;
    /** What the server saw, as "method uri caller-header body". */
    private static final BlockingQueue<String> iSeen = new LinkedBlockingQueue<String>();

    @BeforeClass
    public static void startServer() throws Exception
    {
        // A new temporary directory holds the keystore; stopServer deletes both.
        iDir = Files.createTempDirectory("https-test").toFile();
        File keys = new File(iDir, "server.p12");
        keytool("-genkeypair", "-alias", "server", "-keyalg", "EC", "-validity", "2", "-dname", "CN=127.0.0.1",
            "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keys.getPath(),
            "-storepass", PASSWORD, "-keypass", PASSWORD);
        // The JVM trusts the certificate of a key entry in its trust store.
        System.setProperty("javax.net.ssl.trustStore", keys.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        // The same keystore file gives the server its key through a KeyManagerFactory.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys))
        {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // No trust managers are passed (null), so the server context uses the default ones.
        context.init(kmf.getKeyManagers(), null, null);

        // Port 0 picks a free port, which spec() reads back; backlog 0 means the system default.
        iServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        iServer.setHttpsConfigurator(new HttpsConfigurator(context));
        iServer.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange aExchange) throws IOException
            {
                // The body is read fully even for GET, where it is empty, so the recorded entry
                // ends with a space.
                byte[] request = readAll(aExchange.getRequestBody());
                iSeen.add(aExchange.getRequestMethod() + " " + aExchange.getRequestURI() + " "
                    + aExchange.getRequestHeaders().getFirst("X-Caller") + " " + new String(request, "UTF-8"));
                // POST gets its own bytes back and every other method gets BODY; the exact length
                // goes to sendResponseHeaders, so the client sees a fixed-length body.
                byte[] reply = aExchange.getRequestMethod().equals("POST") ? request : BODY;
                aExchange.getResponseHeaders().set("X-Served", "yes");
                aExchange.sendResponseHeaders(200, reply.length);
                aExchange.getResponseBody().write(reply);
                aExchange.close();
            }
        });
        iServer.start();
    }

    @AfterClass
    public static void stopServer() throws IOException
    {
        iServer.stop(0);
        // Files first, since a directory must be empty before it can be deleted.
        for (File f : iDir.listFiles())
        {
            f.delete();
        }
        iDir.delete();
    }

    @Before
    public void forgetRequests()
    {
        // Keeps a request left over from an earlier test from being read by seen().
        iSeen.clear();
    }

    private static void keytool(String... aArgs) throws Exception
    {
        String[] command = new String[aArgs.length + 1];
        // Uses keytool from the running JVM's own bin directory, so no PATH lookup is involved.
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(aArgs, 0, command, 1, aArgs.length);
        // Error output is merged and all of it is read before waitFor, so the process cannot block
        // on a full pipe; a non-zero exit fails with that output as the message.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(readAll(p.getInputStream()));
        assertEquals(output, 0, p.waitFor());
    }

    private static byte[] readAll(InputStream aIn) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads a byte at a time until -1; read returns 0xff as 255, so BODY's middle byte is kept
        // rather than taken as the end.
        for (int b = aIn.read(); b != -1; b = aIn.read())
        {
            out.write(b);
        }
        return out.toByteArray();
    }

    private static String spec(String aFile)
    {
        return "https://127.0.0.1:" + iServer.getAddress().getPort() + aFile;
    }

    private static String seen() throws InterruptedException
    {
        // Returns null after 5 s with no request, so a missing request fails the comparing assert
        // instead of hanging.
        return iSeen.poll(5, TimeUnit.SECONDS);
    }

    /** Sends a GET on the connection and checks the response and what the server saw. */
    private static void get(HttpURLConnection aConnection, String aCaller) throws Exception
    {
        // Proves the handler is in use: the connection is the project's class, not the JDK's.
        assertEquals(SimpleHttpsURLConnection.class, aConnection.getClass());
        aConnection.setRequestProperty("X-Caller", aCaller);
        assertEquals(200, aConnection.getResponseCode());
        assertEquals("yes", aConnection.getHeaderField("X-Served"));
        // Index 0 normally holds the status line, with a null key, so key 1 shows that at least
        // one header was parsed.
        assertTrue(aConnection.getHeaderFieldKey(1) != null);
        assertArrayEquals(BODY, readAll(aConnection.getInputStream()));
        // The X-Caller value set on the connection must reach the server; the trailing space
        // stands for the empty GET body.
        assertEquals("GET /p?q=1 " + aCaller + " ", seen());
        aConnection.disconnect();
    }

    @Test
    public void getThroughTheHandler() throws Exception
    {
        get((HttpURLConnection) new URL(spec("/p?q=1")).openConnection(), "property");
    }

    @Test
    public void postEchoesTheBodyAndDisconnectCloses() throws Exception
    {
        byte[] body = "name=value&more=1".getBytes("UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(spec("/echo")).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The body is written first; getInputStream then completes the request and returns the
        // echo.
        OutputStream out = c.getOutputStream();
        out.write(body);
        InputStream in = c.getInputStream();
        assertEquals(200, c.getResponseCode());
        byte[] echo = new byte[body.length];
        // readFully takes exactly the body's length, without waiting for the end of the stream.
        new DataInputStream(in).readFully(echo);
        assertEquals("name=value&more=1", new String(echo, "UTF-8"));
        // No X-Caller was set, so the server records the header as null.
        assertEquals("POST /echo null name=value&more=1", seen());

        // The input stream taken before disconnect must then fail with the socket's own message,
        // showing that disconnect closed the socket itself.
        c.disconnect();
        try
        {
            in.read();
            fail("read after disconnect");
        }
        catch (IOException e)
        {
            assertEquals("SimpleHttpsSocket is not open", e.getMessage());
        }
    }

    @Test
    public void refusedConnectionFails() throws Exception
    {
        // Binds a free loopback port and closes it at once, so nothing should be listening there
        // when the connection is tried.
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = free.getLocalPort();
        }
        HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:" + port + "/").openConnection();
        try
        {
            // getInputStream is what connects; the message prefix shows that the failure came from
            // the project's socket.
            c.getInputStream();
            fail("connected to a closed port");
        }
        catch (IOException e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("SimpleHttpsSocket Could not connect"));
        }
    }
}
