package app.core;

import java.util.LinkedHashMap;

/**
 * The signed configs of the packages the SDK knows, by scrambled package name. The table's content
 * is hidden data and is not part of this build: it has no entries.
 */
class ConfigTable {

    static class PackageKeys {
        private final String productionConfig;
        private final String preProductionConfig;

        PackageKeys(String productionConfig, String preProductionConfig) {
            this.productionConfig = productionConfig;
            this.preProductionConfig = preProductionConfig;
        }

        String getProductionConfig() {
            return productionConfig;
        }

        String getPreProductionConfig() {
            return preProductionConfig;
        }
    }

    LinkedHashMap<String, PackageKeys> getPackageConfigs() {
        return new LinkedHashMap<>();
    }
}
