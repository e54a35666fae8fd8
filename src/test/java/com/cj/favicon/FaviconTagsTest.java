package com.cj.favicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Renders the example page and the test pages in an embedded Jetty, which
 * finds the tags through the descriptor shipped in META-INF.
 */
public class FaviconTagsTest
{
    private static Server server=null;
    private static String site=null;
    private static String gone=null;
    /**
     * This address is in a range reserved for documentation, so the icon is only reached through
     * the proxy set in startServer.
     */
    private static String web="http://192.0.2.1/";
    private static String proxyPort=null;

    /**
     * Starts Jetty on a free port with the JSP engine, as the proxy through
     * which the tags reach a site on the web, and picks a closed port for a
     * site that can't be had.
     *
     * @exception Exception if the server does not start
     */
    @BeforeClass
    public static void startServer() throws Exception
    {
        server=new Server(0);
        WebAppContext context=new WebAppContext();
        context.setContextPath("/");
        context.setBaseResource(new ResourceCollection(new String[] {"src/example/webapp", "src/test/webapp"}));
        // This makes Jetty scan the classes directories, which is where it finds the tag
        // descriptor in META-INF.
        context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/classes/?$");
        // Without the Jasper initializer, started by the bean below, the JSP pages are not
        // compiled.
        context.setAttribute("org.eclipse.jetty.containerInitializers",
                Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
        context.addBean(new ServletContainerInitializersStarter(context), true);
        server.setHandler(context);
        server.start();
        proxyPort=String.valueOf(((ServerConnector)server.getConnectors()[0]).getLocalPort());
        site="http://localhost:"+proxyPort+"/";
        // The proxy can only be set after start, since port 0 leaves the real port unknown until
        // then.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", proxyPort);
        
        // Binding and then closing gives a port that nothing listens on, so connections to gone
        // are refused.
        ServerSocket socket=new ServerSocket(0);
        gone="http://localhost:"+socket.getLocalPort()+"/";
        socket.close();
    }

    /**
     * Stops Jetty.
     *
     * @exception Exception if the server does not stop
     */
    @AfterClass
    public static void stopServer() throws Exception
    {
        server.stop();
    }

    /**
     * AddFaviconTag writes the icon of the site in the body, escaped for its
     * attribute, or the alternate when the site is on this machine or does not
     * answer in time.
     *
     * @exception Exception if a page can't be read
     */
    @Test(timeout=60000)
    public void addWritesTheSiteIconOrTheAlternate() throws Exception
    {
        assertTrue(get("index.jsp?site="+web+"page.html").contains(
                "<img src='"+web+"favicon.ico' width='16' height='16' border='0' alt='icon'/>"));
        // %27 is an apostrophe, and it must come back as &#39; inside the quoted src.
        assertTrue(get("add.jsp?gone="+gone+"&alternate=it%27s.ico").contains("<img src='it&#39;s.ico'"));
        assertTrue(get("index.jsp?site="+site).contains(
                "<img src='none.ico' width='16' height='16' border='0' alt='icon'/>"));
        
        // This socket accepts connections but never answers, so routing the proxy here makes the
        // fetch of the web site's icon wait until the tag gives up, and the alternate is written
        // instead.
        ServerSocket silent=new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
        
        try
        {
            assertTrue(get("index.jsp?site="+web).contains("<img src='none.ico'"));
        }
        finally
        {
            // This runs in finally so that a failed assertion does not leave the later tests
            // pointing at the silent port.
            System.setProperty("http.proxyPort", proxyPort);
            silent.close();
        }
    }

    /**
     * InsertFaviconTag writes the createFavicon function and a numbered call for
     * the site, and the function finds the icon of a site with or without its
     * scheme.
     *
     * @exception Exception if a page can't be read
     */
    @Test
    public void insertWritesTheScriptThatBuildsTheIcon() throws Exception
    {
        String page=get("index.jsp?site="+site);
        assertTrue(page.contains("function createFavicon(link,defImg,className)"));
        // The trailing 0 counts the tag's calls on the page; the second call gets 1.
        assertTrue(page.contains("<span id='nsrtfvcncj20070'></span><script language='JavaScript' type='text/javascript'>"
                +"document.getElementById('nsrtfvcncj20070').appendChild(createFavicon('"+site+"','none.ico',null));</script>"));
        
        ScriptEngine engine=new ScriptEngineManager().getEngineByName("javascript");
        // This stub's setAttribute stores onto the element itself, so .src can be read after
        // createFavicon returns.
        engine.eval("var document={createElement:function(){return {style:{},setAttribute:function(name,value){this[name]=value;}};}};");
        int start=page.indexOf("function createFavicon");
        engine.eval(page.substring(start, page.indexOf("</script>", start)));
        assertEquals(site+"favicon.ico", engine.eval("createFavicon('"+site+"page.html',null,null).src"));
        assertEquals("http://example.com/favicon.ico", engine.eval("createFavicon('example.com',null,null).src"));
    }

    /**
     * BlinkFaviconTag writes the script that swaps the page's icon every delay ms.
     *
     * @exception Exception if a page can't be read
     */
    @Test
    public void blinkWritesTheScriptThatSwapsTheIcon() throws Exception
    {
        String page=get("index.jsp");
        assertTrue(page.contains("var alternateHref='none.ico';"));
        assertTrue(page.contains("setTimeout('blinkFavicon()',1000);"));
    }

    /**
     * None of the tags writes anything when cond is false.
     *
     * @exception Exception if a page can't be read
     */
    @Test
    public void condFalseWritesNothing() throws Exception
    {
        // trim drops the whitespace that the page's directives leave behind.
        assertEquals("", get("cond.jsp?site="+site).trim());
    }

    /**
     * AddFaviconTag writes className and style in place of the default size, and
     * nothing when neither the icon nor an alternate can be had.
     *
     * @exception Exception if a page can't be read
     */
    @Test
    public void addUsesTheCssInsteadOfTheSizeAndWritesNothingWithoutAnIcon() throws Exception
    {
        String page=get("add.jsp?site="+web+"&gone="+gone);
        assertEquals("<img src='"+web+"favicon.ico' class=\"icon\" style=\"border:0\" alt='icon'/>", page.trim());
    }

    /**
     * InsertFaviconTag writes its function once a page, numbers each call,
     * escapes the body, and writes nothing for an empty body.
     *
     * @exception Exception if a page can't be read
     */
    @Test
    public void insertWritesTheFunctionOnceAndEscapesTheBody() throws Exception
    {
        String page=get("insert.jsp?site="+site);
        assertEquals(page.indexOf("function createFavicon"), page.lastIndexOf("function createFavicon"));
        assertTrue(page.contains("appendChild(createFavicon('"+site+"',null,'icon'));"));
        assertTrue(page.contains("<span id='nsrtfvcncj20071'></span>"));
        // The body is escaped for a quoted script string: the quote becomes \' and the angle
        // brackets become \x3C and \x3E, so it cannot close the script element.
        assertTrue(page.contains("createFavicon('http://it\\'s\\x3Cb\\x3E/',null,null)"));
        assertFalse(page.contains("empty.ico"));
    }

    /*
     * Reads a page of the test server.
     */
    private static String get(String path) throws Exception
    {
        InputStream in=new URL(site+path).openStream();
        // With \A as the delimiter, the whole stream is one token; an empty stream has none, so
        // get returns "".
        Scanner scanner=new Scanner(in, "UTF-8").useDelimiter("\\A");
        String page=scanner.hasNext() ? scanner.next() : "";
        in.close();
        return page;
    }
}
