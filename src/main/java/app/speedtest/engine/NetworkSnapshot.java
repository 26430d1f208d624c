package app.speedtest.engine;

/**
 * The network a speed test ran on: the Wi-Fi name or the operator, whether it was Wi-Fi (1) or
 * mobile (0), and the mobile radio technology (an {@code app.net.NetworkTypes} code).
 */
public class NetworkSnapshot {
    private String ssid = "";
    private int wifi;
    private int cellTech;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getWifi() {
        return wifi;
    }

    public void setWifi(int wifi) {
        this.wifi = wifi;
    }

    public int getCellTech() {
        return cellTech;
    }

    public void setCellTech(int cellTech) {
        this.cellTech = cellTech;
    }
}
