/*
 * Holds a host string and an optional 16-bit port stored as a Character, and converts between this
 * pair and text of the form host:port or [ipv6]:port. parse splits the text, parseDefaultLocalhost
 * falls back to localhost for blank input, and toString puts brackets around any IP that contains
 * a colon.
 */
package com.bellavio.helpers.network;

import com.bellavio.helpers.Misc;

public class IPPort {
    public final String IP;
    public final Character Port;

    public IPPort(String ip, Character port) {
        IP = Misc.notNull(ip).trim();
        Port = port;
    }

    @Override
    public String toString() {
        if (Port == null) return IP;
        boolean ipv6 = IP.indexOf(':') != -1;
        if (ipv6) return "[" + IP + "]:" + (int) Port;
        return IP + ":" + (int) Port;
    }

    public static IPPort parse(String str) {
        return parse(str, null);
    }

    public static IPPort parse(String str, Character defaultPort) {
        str = Misc.notNull(str).trim();
        if (str.isEmpty()) return null;

        // In the bracketed form, "[::1]:8080" gives IP "::1" and port 8080. Without a closing
        // bracket, everything after the opening bracket becomes the IP.
        if (str.startsWith("[")) {
            int closeIndex = str.indexOf(']');
            if (closeIndex == -1) return new IPPort(str.substring(1), defaultPort);

            String ip = str.substring(1, closeIndex);
            int postfixIndex = str.indexOf(':', closeIndex);
            if (postfixIndex == -1) return new IPPort(ip, defaultPort);

            return new IPPort(ip, Misc.tryGetAsUShort(str.substring(postfixIndex + 1)));
        } else {
            int lastPostfixIndex = str.lastIndexOf(':');
            int firstPostfixIndex = str.indexOf(':');
            // More than one colon without brackets is read as a bare IPv6 address, so "fe80::1"
            // keeps the whole text as the IP and takes defaultPort.
            if (lastPostfixIndex != -1 && firstPostfixIndex != -1 && lastPostfixIndex != firstPostfixIndex) {
                return new IPPort(str, defaultPort);
            }

            if (lastPostfixIndex == -1) return new IPPort(str, defaultPort);
            // With a single colon, "host:80" splits into "host" and 80. A suffix for which the
            // helper yields null falls back to defaultPort.
            Character possiblePort = Misc.tryGetAsUShort(str.substring(lastPostfixIndex + 1));
            return new IPPort(str.substring(0, lastPostfixIndex), possiblePort == null ? defaultPort : possiblePort);
        }
    }

    public static IPPort parseDefaultLocalhost(String str, Character defaultPort) {
        IPPort result = parse(str, defaultPort);
        if (result != null) return result;
        return new IPPort("localhost", defaultPort);
    }
}
