import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class AdLoader
    implements Runnable
{

    static int validAdCount;
    public static int screenIndex = 0;
    static String[] adLinks;
    static Menu[] entries;
    static Menu helpEntry;
    static Menu backEntry;
    static Image leftIcon;
    static Image rightIcon;
    static int cycleCounter;
    static String url = null;
    static int pendingState;
    static Menu activeEntry;
    static int adCount;
    static int layoutMode;
    private static int[][] glyphTable;

    public final void run()
    {
        if(!Globals.openUrl(url))
            pendingState = -1;
    }

    private static String[] buildAdLinks()
    {
        String protocols;
        if((protocols = Platform.getSetting(5)) == null)
            return new String[] {
                "none"
            };
        // Count the "!.!"-separated entries
        int protocolCount = 0;
        String gameMode;
        for(int pos = 0; pos < protocols.length();)
        {
            protocolCount++;
            if((pos = protocols.indexOf("!.!", pos)) == -1)
                break;
            pos += "!.!".length();
        }

        String links[] = new String[protocolCount];
        int next = 0;
        int count = 0;
        String lang = Platform.getString(327697);
        for(protocolCount = 0; protocolCount < links.length; protocolCount++)
        {
            if((count = protocols.indexOf("!.!", next)) == -1)
                count = protocols.length();
            if(next >= count)
            {
                links[protocolCount] = "nolink";
            } else
            {
                gameMode = protocols.substring(next, count);
                if("none".equals(gameMode))
                    links[protocolCount] = null;
                else
                if("nolink".equals(gameMode))
                    links[protocolCount] = "nolink";
                else
                {
                    if(gameMode.indexOf("aid=") == -1)
                        gameMode = (new StringBuffer()).append(gameMode).append("&aid=").append("APP_ID").toString();
                    if(gameMode.indexOf("clk=") == -1)
                        gameMode = (new StringBuffer()).append(gameMode).append("&clk=").append(0).toString();
                    if(gameMode.indexOf("car=") == -1)
                        gameMode = (new StringBuffer()).append(gameMode).append("&car=").append(Platform.getSetting(2)).toString();
                    if(gameMode.indexOf("lng") == -1)
                        gameMode = (new StringBuffer()).append(gameMode).append("&lng=").append(lang).toString();
                    links[protocolCount] = gameMode;
                }
            }
            // An application property may override each link
            String override;
            if((override = Platform.getAppProperty((new StringBuffer()).append("DCHOC-GMG-").append(protocolCount).toString())) != null && !override.equals(""))
            {
                override = override.trim();
                if(override.equals("none") || override.equals(Platform.getSetting(25)))
                    override = null;
                links[protocolCount] = override;
            }
            next = count + "!.!".length();
        }

        return links;
    }

    public static void loadAdLayout()
    {
        byte baked[] = Platform.loadBytes(983042);
        ByteArrayInputStream bais = new ByteArrayInputStream(baked);
        DataInputStream dis = new DataInputStream(bais);
        try
        {
            byte count = dis.readByte();
            glyphTable = new int[4][count];
            for(int i = 0; i < count; i++)
            {
                for(int j = 0; j < 4; j++)
                    glyphTable[j][i] = dis.readInt();

            }

            dis.close();
            bais.close();
        }
        catch(IOException ie) { }
        Platform.applyEntry(34, 327696, 0);
        String links[] = buildAdLinks();
        int widths[] = glyphTable[1];
        int longIds[] = glyphTable[3];
        int heights[] = glyphTable[0];
        int shortIds[] = glyphTable[2];
        int arraysLen;
        String shortTexts[] = new String[arraysLen = widths.length];
        Image longImages[] = new Image[arraysLen];
        String heightStrings[] = new String[arraysLen];
        Image longImages2[] = new Image[arraysLen];
        for(int i = 0; i < arraysLen; i++)
        {
            shortTexts[i] = Platform.getString(widths[i]);
            longImages[i] = Platform.loadImage(longIds[i]);
            heightStrings[i] = Platform.getString(heights[i]);
            longImages2[i] = Platform.loadImage(shortIds[i]);
        }

        int leftOffsetX = 0;
        adLinks = links;
        validAdCount = 0;
        for(int i = 0; i < links.length; i++)
            if(links[i] != null)
                validAdCount++;

        layoutMode = 34;
        if(validAdCount > 1)
        {
            leftIcon = Platform.loadImage(983040);
            rightIcon = Platform.loadImage(983041);
            leftOffsetX = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }
        adLinks = new String[validAdCount];
        entries = new Menu[validAdCount];
        int displayIndex = 0;
        for(int i = 0; i < links.length; i++)
            if(links[i] != null)
            {
                adLinks[displayIndex] = links[i];
                int iconFlag = 0;
                Image adIcon = null;
                if(longImages[i] != null)
                    adIcon = longImages[i];
                String adPath1 = null;
                if(shortTexts[i] != null)
                    adPath1 = shortTexts[i];
                Image adIcon2 = null;
                if(longImages2[i] != null)
                {
                    adIcon2 = longImages2[i];
                    iconFlag = 1;
                }
                String adPath2 = null;
                if(heightStrings[i] != null)
                {
                    String tmpAdPath = heightStrings[i];
                    adPath2 = (new StringBuffer()).append(tmpAdPath).append(Platform.getSuffix(2)).toString();
                }
                Menu ad_entry;
                (ad_entry = new Menu()).setLayout(1, 2, iconFlag);
                ad_entry.setTitleImage(adPath1, adIcon, 1);
                if(adIcon2 != null)
                {
                    ad_entry.addItem(0, 1, null, new Image[] {
                        adIcon2
                    }, 0);
                    ad_entry.addItem(1, 1, adPath2, (Image[]) null, 0);
                } else
                {
                    ad_entry.addItem(0, 1, adPath2, (Image[]) null, 0);
                }
                ad_entry.rowHeights[0] = 34;
                ad_entry.rowHeights[1] = 5;
                int adMenuX = Platform.getWidth() - leftOffsetX;
                int adMenuY = Platform.getHeight();
                ad_entry.setSize(adMenuX, adMenuY, false);
                entries[displayIndex] = ad_entry;
                displayIndex++;
            }

        String homeLinkString = Platform.getString(48);
        (backEntry = new Menu()).setLayout(1, 1, 0);
        backEntry.setTitleImage(homeLinkString, (Image) null, 1);
        backEntry.addItem(0, 1, Platform.getString(327698), (Image[]) null, 0);
        backEntry.rowHeights[0] = 1;
        backEntry.setSize(Platform.getWidth(), Platform.getHeight(), false);
        (helpEntry = new Menu()).setLayout(1, 1, 0);
        helpEntry.setTitleImage(homeLinkString, (Image) null, 1);
        helpEntry.addItem(0, 1, Platform.getString(327699), (Image[]) null, 0);
        helpEntry.rowHeights[0] = 1;
        helpEntry.setSize(Platform.getWidth(), Platform.getHeight(), false);
    }
}
