package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameScreen2
    extends KeyState
    implements Runnable, PlayerListener
{

    private void paintItem(Painter painter, Graphics g)
    {
        fillScreen(g, 0);
        drawHeader(painter, g);
        Item ai[] = activeList.items;
        int j = activeList.startIndex;
        int k = activeList.count;
        int l = activeList.cursor;
        int i1 = activeList.pageSize;
        int k1;
        // The loop stops at the end of the page or the end of the list, whichever comes first.
        // With startIndex 3, pageSize 5 and count 6, it draws only rows 3 to 5.
        for(int j1 = 0; j1 < i1 && (k1 = j + j1) < k; j1++)
        {
            // Each row is 40 pixels tall and starts at y = 30, so row 2 sits at y = 110.
            int l1 = 30 + j1 * 40;
            ai[k1].drawIcon(painter, 18, l1, 39);
            if(l == k1)
            {
                g.setColor(9519827);
                // These three nested rectangles draw the cursor frame around the 39-pixel icon.
                // Each one is inset by one pixel and has its own colour.
                g.drawRect(15, l1 - 3, 44, 34);
                g.setColor(15529460);
                g.drawRect(16, l1 - 2, 42, 32);
                g.setColor(5253798);
                g.drawRect(17, l1 - 1, 40, 30);
                drawPanel(g, 63, 30, 165, 136);
                if(ai[k1].highlighted)
                    g.setColor(6684672);
                else
                    g.setColor(10143435);
                g.drawString(ai[k1].name, 66, 32, 20);
                // The glyph table is the same string that is passed as the lookup set. The cell
                // width is 255 divided by its length, which with 17 characters gives 15.
                painter.drawImageText(getImage(41), "\u9632", "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1", 72, 54, 255 / "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1".length(), 16, 0, 0, 0);
                painter.drawImageText(getImage(27), String.valueOf(ai[k1].defense), "0123456789/+-", 109, 57, digitColor, 11, 20, 0, 0);
                painter.drawImageText(getImage(41), "\u4F53", "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1", 72, 78, 255 / "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1".length(), 16, 0, 0, 0);
                painter.drawImageText(getImage(27), String.valueOf(ai[k1].vitality), "0123456789/+-", 109, 80, digitColor, 11, 20, 0, 0);
                painter.drawImageText(getImage(41), "\u7075", "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1", 72, 103, 255 / "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1".length(), 16, 0, 0, 0);
                painter.drawImageText(getImage(27), String.valueOf(ai[k1].spirit), "0123456789/+-", 109, 105, digitColor, 11, 20, 0, 0);
                painter.drawImageText(getImage(42), "\u6301\u6709", "\u5408\u8BA1\u4EF7\u683C\u91D1\u94B1\u6301\u6709\u6570", 72, 128, 255 / "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1".length(), 16, 0, 0, 0);
                painter.drawImageText(getImage(27), new StringBuffer().append("").append(ai[k1].count).toString(), "0123456789/+-", 109, 130, digitColor, 11, 20, 0, 0);
                // The scrolling line moves 3 pixels to the left each paint. Once its right edge
                // passes x = 0, it restarts at 240, the right side of the strip.
                frameCounter -= 3;
                g.setColor(0);
                // Blanking the strip first keeps the previous frame's text from smearing as the
                // line scrolls.
                fillRoundRect(g, 2, 278, 236, fontHeight + 4, 0);
                // base entry of the item's group of four
                int i2 = ai[k1].id;
                // Rounds the id down to a multiple of four, so ids 8 to 11 all read their level
                // and description from cardPool[8]. Every id in a group therefore shows the same
                // "level" text, while the bonuses come from the item itself.
                i2 -= i2 % 4;
                Item item = cardPool[i2];
                StringBuffer stringbuffer = new StringBuffer();
                // Only positive bonuses are listed. Each one ends with a comma, so the level text
                // follows straight after the last bonus.
                if(ai[k1].vitality > 0)
                    stringbuffer.append(new StringBuffer().append("\u4F53+").append(ai[k1].vitality).append(",").toString());
                if(ai[k1].spirit > 0)
                    stringbuffer.append(new StringBuffer().append("\u7075+").append(ai[k1].spirit).append(",").toString());
                if(ai[k1].strength > 0)
                    stringbuffer.append(new StringBuffer().append("\u529B+").append(ai[k1].strength).append(",").toString());
                if(ai[k1].defense > 0)
                    stringbuffer.append(new StringBuffer().append("\u9632+").append(ai[k1].defense).append(",").toString());
                stringbuffer.append(new StringBuffer().append(item.level).append("\u7EA7\u53EF\u88C5\u5907,").append(item.description).toString());
                g.setColor(9026249);
                g.drawString(stringbuffer.toString(), frameCounter, 280, 0);
                if(frameCounter + font.stringWidth(stringbuffer.toString()) < 0)
                    frameCounter = 240;
            }
        }
        // The scroll bar appears only when the list holds more entries than one page. Its height
        // is pageSize * 40 - 11, so a page of 5 gives 189.
        if(k > i1)
        {
            drawBar(g, 0xe7, 30, 5, i1 * 40 - 11, j, i1, k);
        }
        drawLeftButton(painter);
        drawAltRightButton(painter);
    }


    private void handleStatsInput()
    {
        // Moving the cursor resets the scroll position to 240, so the new item's text starts from
        // the right edge.
        if(activeList.handleNavigation())
        {
            frameCounter = 240;
            return;
        }
        if(isKeyPressed(64))
            backToMainMenu();
        else
        {
            // Any key other than 64 or 0x30 returns early without clearing keys, so the input
            // stays pending.
            if(!isKeyPressed(0x30))
                return;
            // The entry is removed only when indexOfItem returns true. The screen switches first,
            // then the current item is taken out of the list.
            if(activeList.count > 0)
                if(indexOfItem(activeList.current()))
                {
                    backToMainMenu();
                    activeList.remove(activeList.current());
                }
        }
        // Keys are cleared after a back action or a confirm attempt, even when nothing was
        // removed.
        clearKeys();
    }

    private static void enterStatsPage()
    {
        // Each page works on a filtered view of the inventory: type 4 here, type 5 for equipment,
        // type 0 for holdings and descriptions.
        activeList = inventory.filterByType(4);
        // The list starts at index 0 with 5 rows a page. The row drawing loop reads pageSize, so
        // this value controls how many rows appear.
        activeList.setScroll(0, 5, 36);
        frameCounter = 240;
    }

    private void openDetailScreen()
    {
        startScene(26, 4, null);
    }

    private void openMainScreen()
    {
        startScene(22, 0, null);
    }


    /**
     * This paint method matches paintItem line for line. A layout change has to be made in both
     * places.
     */
    private void paintEquipPage(Painter painter, Graphics g)
    {
        fillScreen(g, 0);
        drawHeader(painter, g);
        Item ai[] = activeList.items;
        int j = activeList.startIndex;
        int k = activeList.count;
        int l = activeList.cursor;
        int i1 = activeList.pageSize;
        int k1;
        for(int j1 = 0; j1 < i1 && (k1 = j + j1) < k; j1++)
        {
            int l1 = 30 + j1 * 40;
            ai[k1].drawIcon(painter, 18, l1, 39);
            if(l == k1)
            {
                g.setColor(9519827);
                g.drawRect(15, l1 - 3, 44, 34);
                g.setColor(15529460);
                g.drawRect(16, l1 - 2, 42, 32);
                g.setColor(5253798);
                g.drawRect(17, l1 - 1, 40, 30);
                drawPanel(g, 63, 30, 165, 136);
                if(ai[k1].highlighted)
                    g.setColor(6684672);
                else
                    g.setColor(10143435);
                g.drawString(ai[k1].name, 66, 32, 20);
                painter.drawImageText(getImage(41), "\u9632", "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1", 72, 54, 255 / "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1".length(), 16, 0, 0, 0);
                painter.drawImageText(getImage(27), String.valueOf(ai[k1].defense), "0123456789/+-", 109, 57, digitColor, 11, 20, 0, 0);
                painter.drawImageText(getImage(41), "\u4F53", "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1", 72, 78, 255 / "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1".length(), 16, 0, 0, 0);
                painter.drawImageText(getImage(27), String.valueOf(ai[k1].vitality), "0123456789/+-", 109, 80, digitColor, 11, 20, 0, 0);
                painter.drawImageText(getImage(41), "\u7075", "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1", 72, 103, 255 / "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1".length(), 16, 0, 0, 0);
                painter.drawImageText(getImage(27), String.valueOf(ai[k1].spirit), "0123456789/+-", 109, 105, digitColor, 11, 20, 0, 0);
                painter.drawImageText(getImage(42), "\u6301\u6709", "\u5408\u8BA1\u4EF7\u683C\u91D1\u94B1\u6301\u6709\u6570", 72, 128, 255 / "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1".length(), 16, 0, 0, 0);
                painter.drawImageText(getImage(27), new StringBuffer().append("").append(ai[k1].count).toString(), "0123456789/+-", 109, 130, digitColor, 11, 20, 0, 0);
                frameCounter -= 3;
                g.setColor(0);
                fillRoundRect(g, 2, 278, 236, fontHeight + 4, 0);
                // base entry of the item's group of four
                int i2 = ai[k1].id;
                i2 -= i2 % 4;
                Item item = cardPool[i2];
                StringBuffer stringbuffer = new StringBuffer();
                if(ai[k1].vitality > 0)
                    stringbuffer.append(new StringBuffer().append("\u4F53+").append(ai[k1].vitality).append(",").toString());
                if(ai[k1].spirit > 0)
                    stringbuffer.append(new StringBuffer().append("\u7075+").append(ai[k1].spirit).append(",").toString());
                if(ai[k1].strength > 0)
                    stringbuffer.append(new StringBuffer().append("\u529B+").append(ai[k1].strength).append(",").toString());
                if(ai[k1].defense > 0)
                    stringbuffer.append(new StringBuffer().append("\u9632+").append(ai[k1].defense).append(",").toString());
                stringbuffer.append(new StringBuffer().append(item.level).append("\u7EA7\u53EF\u88C5\u5907,").append(item.description).toString());
                g.setColor(9026249);
                g.drawString(stringbuffer.toString(), frameCounter, 280, 0);
                if(frameCounter + font.stringWidth(stringbuffer.toString()) < 0)
                    frameCounter = 240;
            }
        }
        if(k > i1)
        {
            drawBar(g, 0xe7, 30, 5, i1 * 40 - 11, j, i1, k);
        }
        drawLeftButton(painter);
        drawAltRightButton(painter);
    }

    private void handleEquipInput2()
    {
        if(activeList.handleNavigation())
        {
            frameCounter = 240;
            return;
        }
        if(isKeyPressed(64))
            openMainScreen();
        else
        {
            if(!isKeyPressed(0x30))
                return;
            if(activeList.count > 0)
                if(indexOfItem(activeList.current()))
                {
                    openMainScreen();
                    activeList.remove(activeList.current());
                }
        }
        clearKeys();
    }

    private static void enterEquipPage()
    {
        activeList = inventory.filterByType(5);
        activeList.setScroll(0, 5, 36);
        frameCounter = 240;
    }

    private void openEquipDetail()
    {
        startScene(27, 4, null);
    }

    private void openMainMenu()
    {
        startScene(22, 0, null);
    }


    /**
     * This version draws an extra strength row, so the panel is 156 tall instead of 136 and the
     * count moves down to y = 153.
     */
    private void paintCredits(Painter painter, Graphics g)
    {
        fillScreen(g, 0);
        drawHeader(painter, g);
        Item ai[] = activeList.items;
        int j = activeList.startIndex;
        int k = activeList.count;
        int l = activeList.cursor;
        int i1 = activeList.pageSize;
        int k1;
        for(int j1 = 0; j1 < i1 && (k1 = j + j1) < k; j1++)
        {
            int l1 = 30 + j1 * 40;
            ai[k1].drawIcon(painter, 18, l1, 39);
            if(l == k1)
            {
                g.setColor(9519827);
                g.drawRect(15, l1 - 3, 44, 34);
                g.setColor(15529460);
                g.drawRect(16, l1 - 2, 42, 32);
                g.setColor(5253798);
                g.drawRect(17, l1 - 1, 40, 30);
                drawPanel(g, 63, 30, 165, 156);
                if(ai[k1].highlighted)
                    g.setColor(6684672);
                else
                    g.setColor(10143435);
                g.drawString(ai[k1].name, 66, 32, 20);
                painter.drawImageText(getImage(41), "\u9632", "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1", 72, 54, 255 / "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1".length(), 16, 0, 0, 0);
                painter.drawImageText(getImage(27), String.valueOf(ai[k1].defense), "0123456789/+-", 109, 57, digitColor, 11, 20, 0, 0);
                painter.drawImageText(getImage(41), "\u4F53", "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1", 72, 78, 255 / "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1".length(), 16, 0, 0, 0);
                painter.drawImageText(getImage(27), String.valueOf(ai[k1].vitality), "0123456789/+-", 109, 80, digitColor, 11, 20, 0, 0);
                painter.drawImageText(getImage(41), "\u7075", "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1", 72, 103, 255 / "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1".length(), 16, 0, 0, 0);
                painter.drawImageText(getImage(27), String.valueOf(ai[k1].spirit), "0123456789/+-", 109, 105, digitColor, 11, 20, 0, 0);
                painter.drawImageText(getImage(41), "\u529B", "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1", 72, 128, 255 / "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1".length(), 16, 0, 0, 0);
                painter.drawImageText(getImage(27), new StringBuffer().append("").append(ai[k1].strength).toString(), "0123456789/+-", 109, 130, digitColor, 11, 20, 0, 0);
                painter.drawImageText(getImage(42), "\u6301\u6709", "\u5408\u8BA1\u4EF7\u683C\u91D1\u94B1\u6301\u6709\u6570", 72, 153, 255 / "\u529B\u9632\u7075\u4F53\u8EB2\u95EA\u66B4\u51FB\u62A4\u6B66\u7ECF\u9A8C\u6C14\u8840\u7B49\u7EA7\u91D1".length(), 16, 0, 0, 0);
                painter.drawImageText(getImage(27), new StringBuffer().append("").append(ai[k1].count).toString(), "0123456789/+-", 109, 155, digitColor, 11, 20, 0, 0);
                frameCounter -= 3;
                g.setColor(0);
                fillRoundRect(g, 2, 278, 236, fontHeight + 4, 0);
                // base entry of the item's group of four
                int i2 = ai[k1].id;
                i2 -= i2 % 4;
                Item item = cardPool[i2];
                StringBuffer stringbuffer = new StringBuffer();
                if(ai[k1].vitality > 0)
                    stringbuffer.append(new StringBuffer().append("\u4F53+").append(ai[k1].vitality).append(",").toString());
                if(ai[k1].spirit > 0)
                    stringbuffer.append(new StringBuffer().append("\u7075+").append(ai[k1].spirit).append(",").toString());
                if(ai[k1].strength > 0)
                    stringbuffer.append(new StringBuffer().append("\u529B+").append(ai[k1].strength).append(",").toString());
                if(ai[k1].defense > 0)
                    stringbuffer.append(new StringBuffer().append("\u9632+").append(ai[k1].defense).append(",").toString());
                stringbuffer.append(new StringBuffer().append(item.level).append("\u7EA7\u53EF\u88C5\u5907,").append(item.description).toString());
                g.setColor(9026249);
                g.drawString(stringbuffer.toString(), frameCounter, 280, 0);
                if(frameCounter + font.stringWidth(stringbuffer.toString()) < 0)
                    frameCounter = 240;
            }
        }
        if(k > i1)
        {
            drawBar(g, 0xe7, 30, 5, i1 * 40 - 11, j, i1, k);
        }
        drawLeftButton(painter);
        drawAltRightButton(painter);
    }

    private void handleHoldingInput()
    {
        if(activeList.handleNavigation())
        {
            // This handler resets the scroll to 120 instead of 240, so after a move the text
            // starts from mid-strip.
            frameCounter = 120;
            return;
        }
        if(isKeyPressed(64))
            openMainMenu();
        else
        {
            if(!isKeyPressed(0x30))
                return;
            if(activeList.count > 0)
                if(indexOfItem(activeList.current()))
                {
                    openMainMenu();
                    activeList.remove(activeList.current());
                }
        }
        clearKeys();
    }

    private static void enterHoldingPage()
    {
        activeList = inventory.filterByType(0);
        // The holdings page shows 6 rows. With 40-pixel rows the last one starts at y = 230.
        activeList.setScroll(0, 6, 36);
        // dirty is used as a mode flag, not a change marker. When false, the description page is
        // in category mode, where keys 1 and 2 change selectedIndex. When true, it is in list
        // mode, with a cursor and scrolling text.
        activeList.dirty = false;
    }

    private void openHoldingDetail()
    {
        startScene(30, 4, null);
    }

    private void closePage()
    {
        // The shared list is cleared before the scene changes, so no later paint reads a stale
        // filtered view.
        activeList = null;
        startScene(20, 0, null);
    }

    private void paintDescriptionPage(Painter painter, Graphics g)
    {
        fillScreen(g, 0);
        drawHeader(painter, g);
        Item ai[] = activeList.items;
        int j = activeList.startIndex;
        int k = activeList.count;
        int l = activeList.cursor;
        int i1 = activeList.pageSize;
        int k1;
        for(int j1 = 0; j1 < i1 && (k1 = j + j1) < k; j1++)
        {
            int l1 = 30 + j1 * 40;
            // The name is vertically centred in the 40-pixel row. With a fontHeight of 16, (40 -
            // 16 + 3) / 4 = 6, so the text sits 6 pixels below the row's top.
            int i2 = l1 + (40 - fontHeight + 3) / 4;
            drawPanel(g, 18, l1, 200, 29);
            ai[k1].drawIcon(painter, 18, l1, 39);
            g.setColor(10143435);
            g.drawString(ai[k1].name, 66, i2, 20);
            painter.drawImageText(getImage(27), String.valueOf(ai[k1].count), "0123456789/+-", 192, i2 + 5, digitColor, 11, 24, 0, 0);
            // The scrolling description and the cursor frame appear only in list mode. In category
            // mode, rows are drawn without any highlight.
            if(l == k1 && activeList.dirty)
            {
                frameCounter -= 3;
                // In this method the wrap check runs before drawing. Other pages check after
                // drawing, so here text that has just left the strip is never drawn once
                // off-screen.
                if(frameCounter + font.stringWidth(ai[k1].description) < 0)
                    frameCounter = 240;
                g.setColor(0);
                fillRoundRect(g, 2, 278, 236, fontHeight + 4, 0);
                g.setColor(9026249);
                g.drawString(ai[k1].description, frameCounter, 280, 0);
                g.setColor(9519827);
                g.drawRect(15, l1 - 3, 44, 34);
                g.setColor(15529460);
                g.drawRect(16, l1 - 2, 42, 32);
                g.setColor(5253798);
                g.drawRect(17, l1 - 1, 40, 30);
            }
        }
        if(k > i1)
        {
            drawBar(g, 0xe7, 30, 5, i1 * 40 - 11, j, i1, k);
        }
        drawLeftButton(painter);
        drawAltRightButton(painter);
    }

    private void handleDescriptionInput()
    {
        if(activeList.dirty)
        {
            if(activeList.handleNavigation())
            {
                frameCounter = 120;
                return;
            }
            if(isKeyPressed(0x30))
            {
                // activeList is checked for null here, but dirty was already read from it above.
                // The check only covers the list's emptiness.
                if(activeList != null && !activeList.isEmpty())
                {
                    Item item;
                    indexOfItem(item = activeList.current());
                    // After a confirm, the list is rebuilt from type-0 items in list mode with the
                    // cursor reset to 0. The page size changes from the 6 set by enterHoldingPage
                    // to 5.
                    activeList = inventory.filterByType(0);
                    activeList.setScroll(0, 5, 36);
                    activeList.dirty = true;
                    activeList.setCursor(0);
                    clearKeys();
                    return;
                }
            } else
            if(isKeyPressed(64))
            {
                // Back in list mode returns to category mode without leaving the page. Only back
                // in category mode closes it.
                activeList.dirty = false;
                activeList.cursor = 0;
                return;
            }
        } else
        if(isKeyPressed(1))
        {
            // selectedIndex stays between 0 and menuTitles.length - 1. At either end, the key does
            // nothing, and it is not cleared.
            if(selectedIndex > 0)
            {
                selectedIndex--;
                drawBattleStatus(selectedIndex);
                return;
            }
        } else
        if(isKeyPressed(2))
        {
            if(selectedIndex + 1 < menuTitles.length)
            {
                selectedIndex++;
                drawBattleStatus(selectedIndex);
                return;
            }
        } else
        {
            if(isKeyPressed(64))
            {
                closePage();
                clearKeys();
                return;
            }
            // Confirm enters list mode only when the list has entries, so the list-mode code
            // always has a current item to read.
            if(isKeyPressed(0x30) && !activeList.isEmpty())
            {
                activeList.dirty = true;
                activeList.cursor = 0;
            }
        }
    }

    public boolean running;
    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style and small size, using the MIDP
     * constant values.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int charWidth;
    public static final int itemY;
    public static final int fontHeight;
    public static final int digitColor;
    public static int frameCounter;
    public static boolean hasPurchasedB;
    public static boolean autoSave;
    public static boolean autoPlay;
    public static boolean debugOn;
    public static boolean pendingBack;
    public SmsScreen dialogBox;
    public boolean flags[] = new boolean[10];
    public int cursor2;
    public static final int stateItemList;
    public static final int stateEquipList;
    public static final int stateHolding;
    public static final int stateDescription;
    public static final int stateClose;
    public static final int stateMain;
    public static int selectedIndex;
    public static final String menuTitles[];
    public static ItemList activeList;
    public static Item cardPool[];
    public static ItemList inventory;

}
