package app.core;

import static app.core.NetPerformTestSupport.config;
import static org.junit.Assert.assertEquals;

import com.ixvoza.netperform.NetPerformException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The config parser's rules: the header's OS and version, the SDK prefix, every key known. */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {

    private static String rejection(JSONObject json) {
        try {
            ConfigLoader.parseConfig(json);
            return "accepted";
        } catch (NetPerformException e) {
            return e.getMessage();
        }
    }

    @Test
    public void headerMustNameAndroidAndVersionTwoOrMore() throws Exception {
        assertEquals("Invalid OS for config.", rejection(config("http://127.0.0.1:1").put("header.os", "ios")));
        assertEquals("Invalid OS for config.", rejection(config("http://127.0.0.1:1").put("header.version", 1)));

        // version 2 has no SDK prefix to check
        JSONObject second = config("http://127.0.0.1:1").put("header.version", 2).put("core.config.sdk.compat", "4.0");
        assertEquals("accepted", rejection(second));
    }

    @Test
    public void fromVersionThreeTheSdkVersionMustStartWithTheConfigsPrefix() throws Exception {
        assertEquals("accepted", rejection(config("http://127.0.0.1:1")));
        assertEquals("Invalid config file version for NetPerform SDK",
                rejection(config("http://127.0.0.1:1").put("core.config.sdk.compat", "5.2")));
        assertEquals("Invalid config file version for NetPerform SDK",
                rejection(config("http://127.0.0.1:1").put("core.config.sdk.compat", "")));
    }

    @Test
    public void unknownKeyOrWrongValueTypeRejectsTheConfigAndKnownValuesAreRead() throws Exception {
        assertEquals("Could not successfully load all keys of embedded config file.",
                rejection(config("http://127.0.0.1:1").put("core.no.such.key", 1)));
        assertEquals("Could not successfully load all keys of embedded config file.",
                rejection(config("http://127.0.0.1:1").put("core.config.isproduction", "yes")));

        CoreConfig parsed = ConfigLoader.parseConfig(config("http://127.0.0.1:1").put("core.config.isproduction", 1));
        assertEquals(true, parsed.isProduction());
        assertEquals("http://127.0.0.1:1", parsed.getLz01());
        assertEquals("/Services/StoreMessage/", parsed.getServiceStoreUrl());
    }
}
