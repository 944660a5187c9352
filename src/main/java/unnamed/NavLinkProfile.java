/*
 * Stores an id and the filled slots of five preallocated ItemGroup entries in a record store, and
 * rebuilds them from it. save writes every field into one byte array with DataOutputStream, and
 * load reads the same fields back in the same order with DataInputStream, so a change to one side
 * must be mirrored in the other. Null strings are written as empty strings, and load trims most
 * strings, so neither nulls nor surrounding spaces survive a round trip.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class NavLinkProfile
{
    public NavLinkProfile ()
    {
        cityId = null;
        cityCount = 0;
        cities = new ItemGroup[5];
        for (int i = 0; i < cities.length; i++)
        {
            cities[i] = new ItemGroup (this);
        }

    }

    public void save ()
    {
        // With no entries nothing is written, so any earlier stored profile stays in place.
        if (cityCount <= 0)
        {
            return;
        }
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
            DataOutputStream out = new DataOutputStream (bytes);
            // The layout is the id and the entry count, then for each entry: its text;
            // selectedIndex followed by that many name/value pairs; header.count followed by that
            // many title/url/visitCount records, each with visitCount history title/url pairs; and
            // finally the header name and icon name.
            out.writeUTF (null == cityId ? "" : cityId);
            out.writeInt (cityCount);
            for (int i = 0; i < cityCount; i++)
            {
                out.writeUTF (null == cities[i].text ? "" : cities[i].text);
                out.writeInt (cities[i].selectedIndex);
                for (int k = 0; k < cities[i].selectedIndex; k++)
                {
                    out.writeUTF (null == cities[i].names[k] ? "" : cities[i].names[k]);
                    out.writeUTF (null == cities[i].values[k] ? "" : cities[i].values[k]);
                }

                out.writeInt (cities[i].header.count);
                for (int l = 0; l < cities[i].header.count; l++)
                {
                    out.writeUTF (null == cities[i].header.days[l].title ? "" : cities[i].header.days[l].title);
                    out.writeUTF (null == cities[i].header.days[l].url ? "" : cities[i].header.days[l].url);
                    out.writeInt (cities[i].header.days[l].visitCount);
                    for (int i1 = 0; i1 < cities[i].header.days[l].visitCount; i1++)
                    {
                        out.writeUTF (null == cities[i].header.days[l].historyTitles[i1] ? "" : cities[i].header.days[l].historyTitles[i1]);
                        out.writeUTF (null == cities[i].header.days[l].historyUrls[i1] ? "" : cities[i].header.days[l].historyUrls[i1]);
                    }

                }

                out.writeUTF (null == cities[i].header.name ? "" : cities[i].header.name);
                out.writeUTF (null == cities[i].header.iconName ? "" : cities[i].header.iconName);
            }

            byte data[] = bytes.toByteArray ();
            // The record is saved under a fixed name, and load must be given this same name to
            // read it back.
            BrowserUtils.writeRecordStore ("navlink.profile", data, true);
            return;
        }
        catch (Exception exception)
        {
            // Any failure is printed and nothing is stored, for example a string over 65535
            // encoded bytes for writeUTF or a count beyond the preallocated arrays.
            exception.printStackTrace ();
        }
    }

    public static NavLinkProfile load (String name)
    {
        byte data[] = null;
        ByteArrayInputStream bytesIn = null;
        DataInputStream in = null;
        try
        {
            // Returns null when there is no stored record.
            data = BrowserUtils.readRecordStore (name, false);
            if (null == data)
            {
                return null;
            }
            NavLinkProfile profile = new NavLinkProfile ();
            bytesIn = new ByteArrayInputStream (data);
            in = new DataInputStream (bytesIn);
            // The id and each entry's text are kept as read; every other string is trimmed.
            profile.cityId = in.readUTF ();
            profile.cityCount = in.readInt ();
            // A stored count larger than the preallocated arrays throws out of the loop and makes
            // load return null, as does truncated data.
            for (int i = 0; i < profile.cityCount; i++)
            {
                profile.cities[i].text = in.readUTF ();
                profile.cities[i].selectedIndex = in.readInt ();
                for (int k = 0; k < profile.cities[i].selectedIndex; k++)
                {
                    profile.cities[i].names[k] = in.readUTF ().trim ();
                    profile.cities[i].values[k] = in.readUTF ().trim ();
                }

                profile.cities[i].header.count = in.readInt ();
                for (int l = 0; l < profile.cities[i].header.count; l++)
                {
                    profile.cities[i].header.days[l].title = in.readUTF ().trim ();
                    profile.cities[i].header.days[l].url = in.readUTF ().trim ();
                    profile.cities[i].header.days[l].visitCount = in.readInt ();
                    for (int i1 = 0; i1 < profile.cities[i].header.days[l].visitCount; i1++)
                    {
                        profile.cities[i].header.days[l].historyTitles[i1] = in.readUTF ().trim ();
                        profile.cities[i].header.days[l].historyUrls[i1] = in.readUTF ().trim ();
                    }

                }

                profile.cities[i].header.name = in.readUTF ().trim ();
                profile.cities[i].header.iconName = in.readUTF ().trim ();
            }

            data = null;
            bytesIn = null;
            in = null;
            // Drops the references to the raw buffer and streams and asks the VM to collect
            // garbage before returning.
            System.gc ();
            return profile;
        }
        catch (Exception exception)
        {
            // Any read error yields null rather than a partly filled profile.
            return null;
        }
    }

    public String cityId;
    /**
     * Number of leading slots in cities that hold data; save and load touch only these.
     */
    public int cityCount;
    public ItemGroup cities[];
}
