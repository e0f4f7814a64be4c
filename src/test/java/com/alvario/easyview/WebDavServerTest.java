package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.alvario.easyview.image.R;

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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import app.settings.AppSettings;
import app.settings.StoragePaths;
import app.util.FileUtils;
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
        home = serverTemp.newFolder("davhome");
        tomcat = new Tomcat();
        tomcat.setBaseDir(serverTemp.newFolder("tomcat").getPath());
        tomcat.setHostname("127.0.0.1");
        tomcat.getConnector().setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext("", home.getPath());
        Wrapper dav = Tomcat.addServlet(context, "dav", new WebdavServlet());
        dav.addInitParameter("readonly", "false");
        // PROPFIND answers only with listings on.
        dav.addInitParameter("listings", "true");
        dav.setLoadOnStartup(1);
        context.addServletMappingDecoded("/*", "dav");
        LoginConfig login = new LoginConfig();
        login.setAuthMethod("BASIC");
        context.setLoginConfig(login);
        context.getPipeline().addValve(new BasicAuthenticator());
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addAuthRole("dav");
        SecurityCollection all = new SecurityCollection();
        all.addPattern("/*");
        constraint.addCollection(all);
        context.addConstraint(constraint);
        context.addSecurityRole("dav");
        tomcat.addUser("reader", "secret");
        tomcat.addRole("reader", "dav");
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    /** The server's files: docs/remote.txt, docs/sub/inner.txt. */
    @Before
    public void makeServerFiles() throws Exception {
        clearFolder(home);
        new File(home, "docs/sub").mkdirs();
        Files.write(new File(home, "docs/remote.txt").toPath(), "remote text".getBytes());
        Files.write(new File(home, "docs/sub/inner.txt").toPath(), "inner".getBytes());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** Starts the main screen, adds the server with the start folder /docs and opens it. */
    private actMain openServer() throws Exception {
        actMain activity = launch();
        addServer(activity, WEBDAV, "My DAV", port, "reader", "secret", "/docs");
        StartSupport.tapText(activity, "My DAV");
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
        StartSupport.tapText(activity, "remote.txt");

        Intent reader = StartSupport.startedScreen(activity);
        assertEquals("app.reader.ReaderActivity", reader.getComponent().getClassName());
        String remote = AppSettings.devices().get(0).getName() + "/docs/remote.txt";
        File cached = new File(StoragePaths.resolvePath(activity, remote));
        assertTrue(cached.getPath().endsWith("/ezview/ftp/" + remote));
        assertEquals("remote text", read(cached));
    }

    @Test
    public void aLocalFileIsUploadedToTheServer() throws Exception {
        actMain activity = launch();
        addServer(activity, WEBDAV, "My DAV", port, "reader", "secret", "/docs");
        fileMenu(activity, "alpha.txt", R.id.btnFileMenu_Copy);
        pickFolder("My DAV", "sub");
        waitForToast("Copied.");
        assertEquals("a", read(new File(home, "docs/sub/alpha.txt")));
    }

    @Test
    public void aRemoteFileIsDownloadedToALocalFolder() throws Exception {
        // The device's internal storage holds the start folder's files.
        FileUtils.sdPath = "";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        actMain activity = openServer();
        fileMenu(activity, "remote.txt", R.id.btnFileMenu_Copy);
        pickFolder("Internal sto", "Comics");
        waitForToast("Copied.");
        assertEquals("remote text", read(new File(root, "Comics/remote.txt")));
    }

    @Test
    public void aRemoteFileIsRenamedMovedAndDeleted() throws Exception {
        actMain activity = openServer();
        rename(activity, "remote.txt", "renamed");
        StartSupport.waitForText(activity, "renamed.txt");
        assertTrue(new File(home, "docs/renamed.txt").exists());
        assertFalse(new File(home, "docs/remote.txt").exists());

        fileMenu(activity, "renamed.txt", R.id.btnFileMenu_Move);
        pickFolder(null, "sub");
        waitGone(activity, "renamed.txt");
        assertEquals("remote text", read(new File(home, "docs/sub/renamed.txt")));

        StartSupport.tapText(activity, "sub/");
        delete(activity, "renamed.txt");
        waitGone(activity, "renamed.txt");
        assertFalse(new File(home, "docs/sub/renamed.txt").exists());
    }

    @Test
    public void aWrongPasswordEndsTheConnectWithTheListLeftAsItWas() throws Exception {
        actMain activity = launch();
        StartSupport.waitForText(activity, "alpha.txt");
        addServer(activity, WEBDAV, "My DAV", port, "reader", "wrong", "/docs");
        StartSupport.tapText(activity, "My DAV");
        for (int i = 0; i < 3; i++) {
            StartSupport.settle();
        }
        assertEquals(View.GONE, activity.findViewById(R.id.layerDialog_Main).getVisibility());
        assertNull(StartSupport.findText(activity.getWindow().getDecorView(), "remote.txt"));
        StartSupport.waitForText(activity, "alpha.txt");
    }
}
