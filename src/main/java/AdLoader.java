/*
 * Builds the ad pages shown to the player and keeps them in static fields that the rest of the
 * program reads. loadAdLayout must run first. It reads a table of text and image resource ids and
 * asks buildAdLinks for one link per ad slot. It then creates one Menu page for each slot whose
 * link is not null, packing pages and links into entries and adLinks at the same display index. It
 * also builds two fixed message pages, and run opens url on whichever thread runs it, setting
 * openIndex to -1 when opening fails.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class AdLoader
    implements Runnable
{

    /**
     * Number of slots with a non-null link, which is the length of both adLinks and entries after
     * loadAdLayout.
     */
    static int validAdCount;
    public static int screenIndex = 0;
    static String[] adLinks;
    static Menu[] entries;
    static Menu failedEntry;
    static Menu unavailableEntry;
    static Image leftIcon;
    static Image rightIcon;
    static int returnIndex;
    static String url = null;
    /**
     * Set to -1 by run when url could not be opened.
     */
    static int openIndex;
    static Menu activeEntry;
    static int animTime;
    static int openCommand;
    /**
     * Four rows indexed by slot: row 0 holds body text ids, row 1 title text ids, row 2 body image
     * ids and row 3 title image ids.
     */
    private static int[][] layoutTable;

    public final void run()
    {
        if(!Globals.openUrl(url))
            openIndex = -1;
    }

    /**
     * Splits setting 5 on the separator "!.!" into one entry per slot. A missing setting gives the
     * single entry "none", an empty segment becomes "nolink", and "none" becomes null, which drops
     * the slot. Other links get aid, clk, car and lng parameters appended when absent. For
     * "x!.!!.!y" the count is 3 and the result is the decorated x, then "nolink", then the
     * decorated y.
     */
    private static String[] buildAdLinks()
    {
        String linkSetting;
        if((linkSetting = Platform.getSetting(5)) == null)
            return new String[] {
                "none"
            };
        // Count the "!.!"-separated entries
        int linkCount = 0;
        String link;
        // One entry per separator plus one for the text after the last separator, so a trailing
        // separator adds no entry and an empty setting gives a zero-length array.
        for(int pos = 0; pos < linkSetting.length();)
        {
            linkCount++;
            if((pos = linkSetting.indexOf("!.!", pos)) == -1)
                break;
            pos += "!.!".length();
        }

        String links[] = new String[linkCount];
        int start = 0;
        int end = 0;
        // Fetched once, before the loop, and used as the lng parameter of every link.
        String lang = Platform.getString(327697);
        for(linkCount = 0; linkCount < links.length; linkCount++)
        {
            // With no separator left, the segment runs to the end of the setting.
            if((end = linkSetting.indexOf("!.!", start)) == -1)
                end = linkSetting.length();
            if(start >= end)
            {
                links[linkCount] = "nolink";
            } else
            {
                link = linkSetting.substring(start, end);
                if("none".equals(link))
                    links[linkCount] = null;
                else
                if("nolink".equals(link))
                    links[linkCount] = "nolink";
                else
                {
                    if(link.indexOf("aid=") == -1)
                        link = (new StringBuffer()).append(link).append("&aid=").append("APP_ID").toString();
                    if(link.indexOf("clk=") == -1)
                        link = (new StringBuffer()).append(link).append("&clk=").append(0).toString();
                    if(link.indexOf("car=") == -1)
                        link = (new StringBuffer()).append(link).append("&car=").append(Platform.getSetting(2)).toString();
                    if(link.indexOf("lng") == -1)
                        link = (new StringBuffer()).append(link).append("&lng=").append(lang).toString();
                    links[linkCount] = link;
                }
            }
            // An application property may override each link
            String override;
            // A non-empty property whose name ends in the slot index replaces that slot's link
            // outright, including a "nolink" or null one. After trimming, "none" or a value equal
            // to setting 25 removes the slot.
            if((override = Platform.getAppProperty((new StringBuffer()).append("DCHOC-GMG-").append(linkCount).toString())) != null && !override.equals(""))
            {
                override = override.trim();
                if(override.equals("none") || override.equals(Platform.getSetting(25)))
                    override = null;
                links[linkCount] = override;
            }
            // Steps past the separator. In the final segment end is the length, and the loop stops
            // there because the count was exact.
            start = end + "!.!".length();
        }

        return links;
    }

    /**
     * Reads the layout table and then builds the pages. Layout entries are addressed by raw slot
     * index, so the table must hold at least as many entries as buildAdLinks returns.
     */
    public static void loadAdLayout()
    {
        byte data[] = Platform.loadBytes(983042);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try
        {
            // Entry count first, then four ints per entry in row order 0 to 3.
            byte count = dis.readByte();
            layoutTable = new int[4][count];
            for(int i = 0; i < count; i++)
            {
                for(int j = 0; j < 4; j++)
                    layoutTable[j][i] = dis.readInt();

            }

            dis.close();
            bais.close();
        }
        catch(IOException ie) { }
        // Command 34 is also stored in openCommand and used as the first soft key of every ad
        // page.
        Platform.defineCommand(34, 327696, 0);
        String links[] = buildAdLinks();
        int titleTextIds[] = layoutTable[1];
        int titleImageIds[] = layoutTable[3];
        int bodyTextIds[] = layoutTable[0];
        int bodyImageIds[] = layoutTable[2];
        int layoutCount;
        String titleTexts[] = new String[layoutCount = titleTextIds.length];
        Image titleImages[] = new Image[layoutCount];
        String bodyTexts[] = new String[layoutCount];
        Image bodyImages[] = new Image[layoutCount];
        for(int i = 0; i < layoutCount; i++)
        {
            titleTexts[i] = Platform.getString(titleTextIds[i]);
            titleImages[i] = Platform.loadImage(titleImageIds[i]);
            bodyTexts[i] = Platform.getString(bodyTextIds[i]);
            bodyImages[i] = Platform.loadImage(bodyImageIds[i]);
        }

        int arrowsWidth = 0;
        adLinks = links;
        validAdCount = 0;
        // Only non-null links get a page; nulls come from "none" or from an override.
        for(int i = 0; i < links.length; i++)
            if(links[i] != null)
                validAdCount++;

        openCommand = 34;
        // Arrow icons are loaded only when there is more than one ad to page between. Their widths
        // plus 10 pixels come off each page's width, so two 8-pixel icons make pages 26 pixels
        // narrower than the screen.
        if(validAdCount > 1)
        {
            leftIcon = Platform.loadImage(983040);
            rightIcon = Platform.loadImage(983041);
            arrowsWidth = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }
        // Replaces the raw array with a packed one so that adLinks[i] pairs with entries[i].
        adLinks = new String[validAdCount];
        entries = new Menu[validAdCount];
        int displayIndex = 0;
        for(int i = 0; i < links.length; i++)
            if(links[i] != null)
            {
                adLinks[displayIndex] = links[i];
                int layoutFlags = 0;
                Image titleImage = titleImages[i];
                String title = titleTexts[i];
                Image bodyImage = null;
                if(bodyImages[i] != null)
                {
                    bodyImage = bodyImages[i];
                    // Flag 1 marks pages that carry a body image.
                    layoutFlags = 1;
                }
                String bodyText = null;
                if(bodyTexts[i] != null)
                {
                    bodyText = (new StringBuffer()).append(bodyTexts[i]).append(Platform.getSuffix(2)).toString();
                }
                Menu adMenu;
                (adMenu = new Menu()).setLayout(1, 2, layoutFlags);
                adMenu.setTitleImage(title, titleImage, 1);
                // With a body image the image takes item 0 and the text moves to item 1.
                if(bodyImage != null)
                {
                    adMenu.addItem(0, 1, null, new Image[] {
                        bodyImage
                    }, 0);
                    adMenu.addItem(1, 1, bodyText, (Image[]) null, 0);
                } else
                {
                    adMenu.addItem(0, 1, bodyText, (Image[]) null, 0);
                }
                adMenu.softKeys[0] = 34;
                adMenu.softKeys[1] = 5;
                adMenu.setSize(Platform.getWidth() - arrowsWidth, Platform.getHeight(), false);
                entries[displayIndex] = adMenu;
                displayIndex++;
            }

        // Both message pages share this title, fill the whole screen and have soft key 1 as their
        // only key.
        String pageTitle = Platform.getString(48);
        (unavailableEntry = new Menu()).setLayout(1, 1, 0);
        unavailableEntry.setTitleImage(pageTitle, null, 1);
        unavailableEntry.addItem(0, 1, Platform.getString(327698), (Image[]) null, 0);
        unavailableEntry.softKeys[0] = 1;
        unavailableEntry.setSize(Platform.getWidth(), Platform.getHeight(), false);
        (failedEntry = new Menu()).setLayout(1, 1, 0);
        failedEntry.setTitleImage(pageTitle, null, 1);
        failedEntry.addItem(0, 1, Platform.getString(327699), (Image[]) null, 0);
        failedEntry.softKeys[0] = 1;
        failedEntry.setSize(Platform.getWidth(), Platform.getHeight(), false);
    }
}
