/*
 * Plain holder of four public strings, filled directly or through the four-argument constructor;
 * the empty constructor leaves them null.
 */
package obvovio.calltimer.models;

public class DeviceInfo
{
    public String uuid;
    public String secureId;
    public String OSID;
    public String date;

    public DeviceInfo()
    {

    }

    public DeviceInfo(String uuid, String secureId, String OSID, String date)
    {
        this.uuid = uuid;
        this.secureId = secureId;
        this.OSID = OSID;
        this.date = date;
    }
}
