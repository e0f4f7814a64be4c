/*
 * Describes one remote connection and converts it to and from a one-line text record. format and
 * toString write the name, a control character with code 1, then ten fields each followed by a
 * tab; parse and parseInto split that back and push every field through the setters, so the
 * setters' normalising rules also run on load. Several setters read the protocol already set:
 * setPort picks its default port from it and setAccount rewrites host, URL, label and name for
 * cloud protocols. That is why parseInto and copyFrom set the protocol before port and account.
 */
package app.util;

import java.util.Locale;

public class ServerInfo {
    private static final String separator = String.format("%c", (int)1);
    private static final String tabSeparator = String.format("%c", (int)9);

    private String name = "";
    private String label = "";
    private Protocol protocol = Protocol.FTP;
    /**
     * The raw codes are kept beside the enums so an unknown code survives a round trip:
     * setProtocolCode(99) leaves protocol FILE but protocolCode 99, and toString writes 99.
     */
    private int protocolCode = 0, encodingCode = 0;
    private Encoding encoding = Encoding.UTF8;
    private String url = "", host = "", path = "";
    private int port = 0;
    private boolean passiveMode = false;;
    private String account = "";
    private boolean enabled = true;

    /**
     * Millisecond epoch time as text, the fallback name whenever a name is missing.
     */
    public static String currentTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Booleans are written as 1 or 0. Because the last field also gets a tab, a full record splits
     * into eleven tab pieces, the last one empty.
     */
    public static String format(String name, String host, int protocolCode, int encodingCode, String url, int port, String account, String label, boolean passiveMode, boolean enabled, String path) {
        if (name == null || name.isEmpty())
            name = currentTimestamp();

        return String.format(Locale.getDefault(),"%s", name)
                + separator
                + String.format(Locale.getDefault(),"%s", host)
                + tabSeparator
                + String.format(Locale.getDefault(),"%d", protocolCode)
                + tabSeparator
                + String.format(Locale.getDefault(),"%d", encodingCode)
                + tabSeparator
                + String.format(Locale.getDefault(),"%s", url)
                + tabSeparator
                + String.format(Locale.getDefault(),"%d", port)
                + tabSeparator
                + String.format(Locale.getDefault(),"%s", account)
                + tabSeparator
                + String.format(Locale.getDefault(),"%s", label)
                + tabSeparator
                + String.format(Locale.getDefault(),"%d", (passiveMode? 1 : 0))
                + tabSeparator
                + String.format(Locale.getDefault(),"%d", (enabled? 1 : 0))
                + tabSeparator
                + String.format(Locale.getDefault(),"%s", path)
                + tabSeparator
                ;
    }

    /**
     * Returns null for null or empty input and for any record parseInto rejects.
     */
    public static ServerInfo parse(String str) {
        ServerInfo info;

        if (str == null || str.isEmpty())
            return null;

        info = new ServerInfo();
        if (parseInto(info, str)) {
            return info;
        }
        else
            return null;
    }

    /**
     * The target is reset first, so on failure it holds defaults or a partial load (the name is
     * already set when the field check fails), not its earlier values.
     */
    public static boolean parseInto(ServerInfo info, String str) {
        if (info == null) return false;

        info.reset();

        // The limit of 20 keeps trailing empty pieces: "n" plus the separator and nothing else
        // gives two pieces, the second empty, which then fails the nine-field check.
        String[] rows = str.split(separator, 20);
        if (rows.length < 2) {
            return false;
        }

        info.setName(rows[0]);

        rows = rows[1].split(tabSeparator, 20);
        if (rows.length < 9) {
            return false;
        }

        // Numeric fields that fail to parse do not reach this catch; their setters fall back to 0
        // themselves.
        try {
            info.setHost(rows[0]);
            info.setProtocolCodeString(rows[1]);
            info.setEncodingCodeString(rows[2]);
            info.setUrl(rows[3]);
            info.setPortString(rows[4]);
            info.setAccount(rows[5]);
            info.setLabel(rows[6]);
            info.setPassiveString(rows[7]);
            info.setEnabledString((rows[8]));
            // The path field is optional, so nine-field records still load.
            if (rows.length >= 10) info.setPath(rows[9]);
        }
        catch(Exception e){
            return false;
        }
        return true;
    }

    /**
     * Starts from reset's defaults: FTP, port 21, UTF-8, enabled, passive off, timestamp name.
     */
    public ServerInfo() {
        reset();
    }

    public void setLabel(String label) {
        this.label = label;
    }
    /**
     * Null or empty becomes empty and every leading slash is removed, so "//a/b" is stored as
     * "a/b"; trailing slashes stay.
     */
    public void setPath(String path) {
        if (path == null || path.isEmpty()) path = "";
        while(path.startsWith("/"))
            path = path.substring(1);
        this.path = path;
    }
    /**
     * After this call the name is never empty.
     */
    public void setName(String name) {
        this.name = name;
        if (name == null || name.isEmpty()) this.name = currentTimestamp();
    }
    /**
     * Removes every slash, then all leading '#', so "##srv/a" becomes "srva". A null host throws.
     */
    public void setHost(String host) {
        host = host.replace("/", "");

        while(host.startsWith("#"))
            host = host.substring(1);
        this.host = host;
    }
    public void setProtocolCode(int code) {
        protocolCode = code;
        protocol = Protocol.fromCode(code);
    }
    public void setProtocolCodeString(String code) {
        int val = 0;
        try {
            val = Integer.parseInt(code);
        }
        catch(Exception e) {}
        setProtocolCode(val);
    }
    /**
     * Keeps the numeric code in step with the enum.
     */
    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
        this.protocolCode = protocol.getCode();
    }
    public void setEncodingCode(int code) {
        encodingCode = code;
        encoding = Encoding.fromCode(code);
    }
    public void setEncodingCodeString(String code) {
        int val = 0;
        try {
            val = Integer.parseInt(code);
        }
        catch(Exception e) {}
        setEncodingCode(val);
    }
    /**
     * Clamps to 0..65535, then turns 0 into the protocol default: 21 for FTP, 22 for SFTP, 0
     * otherwise. Under SFTP, -5 becomes 22; 70000 becomes 65535.
     */
    public void setPort(int port) {
        if (port > 65535) port = 65535;
        if (port < 0) port = 0;
        if (port == 0) {
            if (getProtocol() == Protocol.FTP) port = 21;
            else if (getProtocol() == Protocol.SFTP) port = 22;
        }
        this.port = port;
    }
    /**
     * Text that is not a number, such as "" or "abc", becomes 0, which setPort then maps to the
     * protocol default.
     */
    public void setPortString(String value) {
        int val = 0;
        try {
            val = Integer.parseInt(value);
        }
        catch(Exception e){}
        setPort(val);
    }
    /**
     * The field keeps the account exactly as given; only the name gets the protocol prefix. For
     * GDRIVE with account "abc@d", host, URL and label become "abc" and the name "gdrive_abc@d".
     * An account without '@', or with '@' first, is used whole as the id, and the text "null"
     * counts as no account.
     */
    public void setAccount(String account) {
        try {
            this.account = account;
            if ((getProtocol() == Protocol.GDRIVE
                    || getProtocol() == Protocol.DROPBOX
                    || getProtocol() == Protocol.ONEDRIVE
                    || getProtocol() == Protocol.ONEDRIVE_BIZ)
                    && (account != null && !account.isEmpty() && !account.equals("null")))
            {
                // 클라우드 계정은 '@' 앞부분을 host, url, label 로 사용
                int pos = account.indexOf('@');
                String id = account;
                if (pos >= 1) id = account.substring(0, pos);
                setHost(id);
                setUrl(id);
                setLabel(id);
                if (getProtocol() == Protocol.DROPBOX) {
                    account = "dropbox_" + account;
                }
                else if (getProtocol() == Protocol.ONEDRIVE) {
                    account = "onedrive_" + account;
                }
                else if (getProtocol() == Protocol.ONEDRIVE_BIZ) {
                    account = "onebiz_" + account;
                }
                else {
                    account = "gdrive_"+account;
                }
                setName(account);
            }
        }
        catch(Exception e){}
    }
    /**
     * Null disables; any other text except "0" enables, so "1", "" and "yes" all enable.
     */
    public void setEnabledString(String str) {
        boolean en = true;
        try {
            if (str == null) {
                en = false;
            }
            else {
                en = !str.equals("0");
            }
        }
        catch(Exception e){}
        setEnabled(en);
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    /**
     * Same rule as setEnabledString: only null and "0" turn it off.
     */
    public void setPassiveString(String str) {
        boolean en = false;
        try {
            if (str == null) {
                en = false;
            }
            else {
                en = !str.equals("0");
            }
        }
        catch(Exception ignored){}
        setPassiveMode(en);
    }
    public void setPassiveMode(boolean enabled) {
        passiveMode = enabled;
    }

    public void reset() {
        name = currentTimestamp();
        protocol = Protocol.FTP;
        protocolCode = protocol.getCode();

        host = "";
        url = "";
        // The protocol was just set to FTP, so this picks port 21.
        if (getProtocol() == Protocol.FTP)
            port = 21;
        else if (getProtocol() == Protocol.SFTP)
            port = 22;
        else
            port = 0;
        path = "";
        account = "";
        label = "";
        encoding = Encoding.UTF8;
        encodingCode = encoding.getCode();
        passiveMode = false;
        enabled = true;
    }

    /**
     * Copies through the setters, so every normalising rule runs again. setPort and setPath run
     * after setUrl, so a port or path parsed out of the URL is replaced by the source's own
     * values. With withName false the name still changes when setAccount renames a cloud entry.
     */
    public ServerInfo copyFrom(ServerInfo from, boolean withName) {
        if (withName)
            setName(from.getName());
        setProtocolCode(from.getProtocolCode());
        setHost(from.getHost());

        setUrl(from.getUrl());
        setPort(from.getPort());
        setPath(from.getPath());
        setAccount(from.getAccount());
        setLabel(from.getLabel());
        setEncodingCode(from.getEncodingCode());
        setPassiveMode(from.isPassiveMode());
        setEnabled(from.isEnabled());
        return this;
    }
    /**
     * Host, port, path, label and encoding take no part, and the string comparisons are
     * case-sensitive.
     */
    public boolean isSameConnection(ServerInfo info) {
        // 동일여부: protocol, url, account
        if (info == null) return false;
        if (getName().equals(info.getName())) return false;
        if (getProtocolCode() != info.getProtocolCode()) return false;
        else if (!getUrl().equals(info.getUrl())) return false;
        else if (!getAccount().equals(info.getAccount())) return false;
        return true;
    }

    @Override
    public String toString() {
        // Writes the current fields in the layout parseInto reads.
        return format(getName(), getHost(), getProtocolCode(), getEncodingCode(), getUrl(), getPort(), getAccount(), getLabel(), isPassiveMode(), isEnabled(), getPath());
    }

    public boolean parseUrl(String url1) {
        boolean force = false;
        String schema = "";
        int pos = url1.indexOf("//");
        if (pos >= 0) {
            force = true;
            schema = url1.substring(0, pos+2).trim();
            url1 = FileUtils.stripTrailingSlash(url1.substring(pos + 2));
        }
        pos = url1.indexOf("/");
        if (pos > 0) {
            force = true;
            String path = url1.substring(pos+1);
            url1 = url1.substring(0, pos);
            setPath(path);
        }
        pos = url1.indexOf(":");
        if (pos > 0) {
            force = true;
            String port = url1.substring(pos+1).trim();
            url1 = url1.substring(0, pos);
            setPortString(port);
        }
        url = (schema.isEmpty() || schema.equalsIgnoreCase("https://")? schema : "") + url1;
        return force;
    }
    public void setUrl(String url) {
        // parseUrl has already stored url; when nothing was split off, the input is stored as is.
        // Either way, path and port may change here.
        if (!parseUrl(url)) {
            this.url = url;
        }
    }
    /**
     * Adds the cloud or app tag before the host, e.g. ONEDRIVE with host "abc" gives
     * "onedrive_abc"; other protocols return the host unchanged.
     */
    public String getDisplayName() {
        String name = getHost();
        if (getProtocol() == Protocol.GDRIVE)
            name = "gdrive_" + name;
        else if (getProtocol() == Protocol.DROPBOX)
            name = "dropbox_" + name;
        else if (getProtocol() == Protocol.ONEDRIVE)
            name = "onedrive_" + name;
        else if (getProtocol() == Protocol.ONEDRIVE_BIZ)
            name = "onebiz_" + name;
        else if (getProtocol() == Protocol.APP)
            name = "app_" + name;
        return name;
    }
    public String getPath() {
        return path;
    }
    public String getLabel() { return label; }
    public String getHost() {
        return host;
    }
    public int getPort() {
        return port;
    }
    public String getName() {
        return name;
    }
    public Protocol getProtocol() {
        return protocol;
    }
    public int getProtocolCode() {
        return protocolCode;
    }
    /**
     * SMB and SMB2 both give "SMB", and every protocol not listed, FILE and cloud ones included,
     * gives "FTP".
     */
    public String getProtocolName() {
        Protocol p = getProtocol();
        if (p == Protocol.SFTP) return "SFTP";
        else if (p == Protocol.WEBDAV) return "WEBDAV";
        else if (p == Protocol.SMB || p == Protocol.SMB2) return "SMB";
        else if (p == Protocol.APP) return "APP";
        return "FTP";
    }
    public String getUrl() {
        return url;
    }
    public Encoding getEncoding() { return encoding; }
    public String getEncodingName() {
        return encoding.getJavaName();
    }
    public int getEncodingCode() { return encodingCode; }
    public String getAccount() {
        return account;
    }
    public boolean isPassiveMode() {
        return passiveMode;
    }
    public boolean isEnabled() { return enabled; }

    public enum Encoding {
        UTF8(0),
        UNICODE(1),
        UNICODE_BE(2),
        EUC_KR(3),
        ISO_8859_1(4);

        private int code = 0;

        /**
         * Unknown codes fall back to UTF8, e.g. 7 gives UTF8.
         */
        public static Encoding fromCode(int code) {
            for(Encoding value : Encoding.values()) {
                if (value.code == code)
                    return value;
            }
            return UTF8;
        }

        public int getCode() {
            return code;
        }
        public String getJavaName()
        {
            // Switches on the stored code, with code 0 and anything unmatched giving "UTF-8".
            switch(code)
            {
                case 1:
                    return "UTF-16";
                case 2:
                    return "UTF-16BE";
                case 3:
                    return "ms949"; // windows
                case 4:
                    return "ISO-8859-1";
                case 0:
                default:
                    return "UTF-8";
            }
        }
        Encoding(int code) {
            this.code = code;
        }
    }

    public enum Protocol {
        NONE(-1),
        FILE(0),
        FTP(1),
        SMB(2),
        SMB2(3),
        GDRIVE(4),
        DROPBOX(5),
        SFTP(6),
        WEBDAV(7),
        ONEDRIVE(8),
        CACHE(9),
        ICON(10),
        APP(11),
        ONEDRIVE_BIZ(12);

        private int code = 0;

        /**
         * Unknown codes fall back to FILE, not NONE, e.g. 42 gives FILE.
         */
        public static Protocol fromCode(int code) {
            for(Protocol value : Protocol.values()) {
                if (value.code == code)
                    return value;
            }
            return FILE;
        }

        public int getCode() {
            return code;
        }
        Protocol(int code) {
            this.code = code;
        }
    }
}
