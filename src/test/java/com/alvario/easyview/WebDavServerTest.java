/*
 * Runs an embedded Tomcat that serves a WebDAV servlet over a temporary folder, behind basic auth
 * and bound to loopback on a free port, once for the whole class. Before each test the server
 * folder is refilled with docs/remote.txt and docs/sub/inner.txt. Each test adds the server in the
 * device bar with start folder /docs through the RemoteFixture helpers, then lists, downloads,
 * uploads, copies, renames, moves, deletes or fails to connect. All tests share the static port
 * and home folder.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertTrue;



import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import start.RemoteFixture;
import start.StartSupport;

/** WebDAV servers from the device bar, against embedded Tomcat's WebdavServlet (basic auth) on loopback. */
public class WebDavServerTest extends RemoteFixture {
    @ClassRule
    public static TemporaryFolder serverTemp = new TemporaryFolder();
    private static Tomcat tomcat;
    private static int port;
    private static File home;

    @BeforeClass
    public static void startServer() throws Exception {
        // home is the context's document base, so the tests check the server side of each transfer
        // by reading and writing this folder directly.
        home = serverTemp.newFolder("davhome");
        tomcat = new Tomcat();
        tomcat.setBaseDir(serverTemp.newFolder("tomcat").getPath());
        tomcat.setHostname("127.0.0.1");
        // Port 0 lets the connector bind any free port; the real port is read once the server has
        // started.
        tomcat.getConnector().setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // An empty context path maps request paths straight onto home, so /docs/remote.txt is
        // home/docs/remote.txt.
        Context context = tomcat.addContext("", home.getPath());
        Wrapper dav = Tomcat.addServlet(context, "dav", new WebdavServlet());
        // Writes must be allowed because the upload, rename, move and delete tests send write
        // requests.
        dav.addInitParameter("readonly", "false");
        // PROPFIND answers only with listings on.
        dav.addInitParameter("listings", "true");
        dav.setLoadOnStartup(1);
        context.addServletMappingDecoded("/*", "dav");
        LoginConfig login = new LoginConfig();
        login.setAuthMethod("BASIC");
        context.setLoginConfig(login);
        // The valve enforces the BASIC login config, and the constraint below requires role dav on
        // every path.
        context.getPipeline().addValve(new BasicAuthenticator());
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addAuthRole("dav");
        SecurityCollection all = new SecurityCollection();
        all.addPattern("/*");
        constraint.addCollection(all);
        context.addConstraint(constraint);
        context.addSecurityRole("dav");
        // Only reader with password secret holds role dav, so any other credentials are refused.
        tomcat.addUser("reader", "secret");
        tomcat.addRole("reader", "dav");
        tomcat.start();
        // getLocalPort is read only after start, because the port is not bound before then.
        port = tomcat.getConnector().getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    @Before
    public void makeServerFiles() throws Exception {
        // The files are made anew before each test because rename, move and delete change them.
        makeServerFiles(home);
    }

    /** Starts the main screen, adds the server with the start folder /docs and opens it. */
    private actMain openServer() throws Exception {
        actMain activity = launch();
        addServer(activity, WEBDAV, "My DAV", port, "reader", "secret", "/docs");
        StartSupport.tapText(activity, "My DAV");
        // Waiting for remote.txt confirms that the /docs listing has arrived.
        StartSupport.waitForText(activity, "remote.txt");
        return activity;
    }

    @Test
    public void theStartFolderListsAndFoldersOpen() throws Exception {
        actMain activity = openServer();
        assertTrue(deviceNames(activity).contains("My DAV"));
        StartSupport.tapText(activity, "sub/");
        StartSupport.waitForText(activity, "inner.txt");
    }

    @Test
    public void aRemoteTextIsDownloadedToTheCacheAndOpensInTheReader() throws Exception {
        actMain activity = openServer();
        opensFromTheCache(activity, "/docs/remote.txt");
    }

    @Test
    public void aLocalFileIsUploadedToTheServer() throws Exception {
        actMain activity = launch();
        addServer(activity, WEBDAV, "My DAV", port, "reader", "secret", "/docs");
        copiesToTheServer(activity, "My DAV", new File(home, "docs/sub/alpha.txt"), "sub");
    }

    @Test
    public void aRemoteFileIsDownloadedToALocalFolder() throws Exception {
        // This must run before the main screen starts, so the local storage is already in place.
        internalStorage();
        actMain activity = openServer();
        copiesToTheLocalFolder(activity);
    }

    @Test
    public void aRemoteFileIsRenamedMovedAndDeleted() throws Exception {
        actMain activity = openServer();
        // Each step works on the file the previous step left: remote.txt becomes renamed.txt,
        // which then moves into sub and is deleted there.
        renames(activity, new File(home, "docs"));

        movesIntoSub(activity, new File(home, "docs"));

        // Opening sub puts renamed.txt in the list, which the delete step needs.
        StartSupport.tapText(activity, "sub/");
        deletes(activity, new File(home, "docs/sub/renamed.txt"));
    }

    @Test
    public void aWrongPasswordEndsTheConnectWithTheListLeftAsItWas() throws Exception {
        actMain activity = launch();
        // The local list is shown before the server is added, so connectFails can check it is
        // still there.
        StartSupport.waitForText(activity, "alpha.txt");
        addServer(activity, WEBDAV, "My DAV", port, "reader", "wrong", "/docs");
        connectFails(activity, "My DAV", "remote.txt");
    }
}
