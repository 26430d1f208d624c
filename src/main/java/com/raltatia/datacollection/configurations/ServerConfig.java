package com.raltatia.datacollection.configurations;

import java.util.ArrayList;
import java.util.List;

/**
 * A speed-test server: its name and base URL.
 */
public class ServerConfig {
    public final String name;
    public final String url;

    public ServerConfig(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Servers written as "name=url" pairs separated by commas, e.g. "local=http://127.0.0.1:8081".
     */
    public static List<ServerConfig> parse(String servers) {
        List<ServerConfig> list = new ArrayList<>();
        if (servers != null) {
            for (String server : servers.split(",")) {
                int split = server.indexOf('=');
                if (split > 0) {
                    list.add(new ServerConfig(server.substring(0, split).trim(), server.substring(split + 1).trim()));
                }
            }
        }
        return list;
    }
}
