/*
 * Draws and drives the message box, with coordinates laid out for a 320 by 240 screen. It covers
 * typed dialogue pages with an optional speaker caption, centred pop-up boxes that open with a
 * growing rectangle, item or reward notices, a timed top banner, and a prompt followed by a list
 * of choices. A show method (showMessage, showTwoLines, showNotice, setOptions or showBanner)
 * stores the content and box kind and raises a visibility flag on GameScene. paint or
 * drawAndUpdate then advance the typing by one character per call, and handleInput or
 * drawAndUpdate react to keys by fast-forwarding, turning pages, closing or choosing. The paging
 * state (pageIndex, charPos, pageOffset, pendingChars, typeState) is shared by the typing step,
 * the drawing loops and the key handlers, so all of them must skip '#' colour codes and '$' page
 * marks the same way.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud {

    /**
     * The single shared instance, created on the first getInstance call and reused after that.
     */
    private static Hud instance;

    public static Hud getInstance() {
        return instance == null ? (instance = new Hud()) : instance;
    }

    private Hud() {
    }

    /**
     * Set by setOptions and cleared in drawAndUpdate once a choice is confirmed with key 16.
     */
    public static boolean isShowing = false;

    public static byte choiceId;

    /**
     * A negative value below -1 takes its title from Army.names[-(kind + 2)], so -2 maps to
     * index 0 and -3 to index 1; a positive value takes it from ScriptRunner.labels[kind - 1].
     * Values -5 to -10 select the special boxes in paint.
     */
    private byte kind = 0; // 小于 0 时标题取自 Army.names，大于 0 时取自 ScriptRunner.labels
    private char[] text; // 显示内容
    private char[] secondLine; // -8 时的第二行显示内容
    private char[] banner; // 顶部横幅显示内容
    public int textColor; // 内容文本颜色
    private int displayMode; // 标题模式 0 名称 1 无标题 2 任务提示 3 赏金提示 4 提示
    /**
     * Static, so it is shared by every Hud; setText and showTwoLines recompute it from the current
     * font width.
     */
    private static int charsPerLine;  // 每行最大显示字符数
    private int pageIndex; // 当前页码索引
    private int charPos;   // 当前已显示到的字符位置
    /**
     * Twice charsPerLine, since a page holds two rows; with a 12-pixel font that is 290 / 12 = 24
     * characters per row and 48 per page.
     */
    private int pageLength;  // 每页最大显示字符数
    /**
     * Grows by pendingChars each time a page is turned, so page n starts at pageLength * n plus
     * the marker characters consumed on earlier pages, which take no place on screen.
     */
    private int pageOffset = 0; // 偏移量 游标
    private int defaultColor = 0;
    /**
     * As an int this is -1, and the drawing loops test currentColor < 0 to fall back to the colour
     * passed to them.
     */
    private int currentColor = 0xffffffff; // 当前文字颜色，-1 表示未设置
    /**
     * Holds the last colour chosen by a '#' code so a turned page can start in it; a '$' mark sets
     * it to -1, and page turns reuse it only when it is above zero.
     */
    private int savedColor = 0xffffffff; // 缓存颜色
    // 0：逐字显示    1：等待玩家翻页
    private int typeState = 0;
    /**
     * Counts characters typed on the current page; reaching pageLength ends the page, and it goes
     * back to 0 when typing pauses.
     */
    private short tickCount = 0; // 时间间隔计数
    /**
     * Cycles through 0 to 10 while waiting for a key; the page arrow is drawn only while it is
     * above 5, so it shows for 5 of every 11 frames.
     */
    private int blinkTimer = 0;
    private int bannerColor;
    /**
     * Set by showNotice: noticeType picks the layout in drawNotice, noticeTitle indexes
     * Assets.iconFrames, noticeValue is the number or reward index, and subType with subIndex pick
     * the second row for type 2.
     */
    private int noticeType;
    private int noticeTitle;
    private int noticeValue;
    private int subType;
    private int subIndex;
    /**
     * Set to 1 when a '#' code is skipped while typing; on a later page it triggers one check of
     * pendingChars and is then cleared.
     */
    private byte colorTagSeen;
    /**
     * Set to 1 when a drawing loop meets a '$' as the very last character; the next key press then
     * ends or turns the page through a separate path.
     */
    private byte pageBreakFlag;
    /**
     * Used only for kind -6: the characters that fit in one centred row, (320 - 10) / charWidth,
     * and the rows needed when the text is longer than that.
     */
    private byte charsPerRow;
    private byte rowCount;
    private boolean multiRow;
    /**
     * Caption above the box; it keeps its last value when the display mode sets none.
     */
    private String caption = "";
    private short boxHalfWidth, boxHalfHeight;  // 展开动画的半宽、半高
    private short animTick, animPhase; // 展开动画计时、阶段（1 为已展开）
    private byte boxHeight; // 对话框高度
    private byte lineSpacing; // 行间距
    private int baseY; // Y坐标
    /**
     * Marker characters skipped on the current page, 2 for each '#' code and 1 for each '$'; they
     * move into pageOffset when the page turns, and several boundary checks clear them.
     */
    private int pendingChars = 0;
    /**
     * Counted from 1 because options[0] is the prompt text rather than a choice.
     */
    public byte selectedOption = 1;
    private String[] options;

    /**
     * Optional image drawn above the box for the default kind; closing a message sets it back to
     * null.
     */
    public static Image background;

    /**
     * Each call fixes the box geometry, advances typing for every kind but -10, then draws the
     * layout that matches kind. Kinds -5 to -8 and -10 get their own layouts; every other kind, -9
     * included, falls to the default dialogue box. For the pop-up kinds the text appears only once
     * drawOpeningBox has reached animPhase 1.
     */
    public final void paint(Graphics g) {
        // Text rows start at y = 240 - 45 = 195 less the font offset, inside the 60-pixel box that
        // begins at y = 180; each later row is lineSpacing lower, two pixels more than the font
        // height.
        baseY = 45;
        boxHeight = 60;
        lineSpacing = (byte) (FontSize.charHeight + 2);
        // Notices (-10) have no text to type, so the typing step is skipped for them.
        if (kind != -10) {
            updateTyping();
        }
        switch (kind) {
            case -5:
                drawText(g, textColor);
                break;
            case -6:
                // multiRow and rowCount come from showMessage; a text that fits one row uses a
                // fixed 30-pixel strip.
                if (!multiRow) {
                    drawOpeningBox(g, 0, 105, 320, 30);
                    if (animPhase == 1) {
                        g.setColor(textColor);
                        // The line is centred on x = 160.
                        g.drawChars(text, 0, text.length, 160, 120 - FontSize.yOffset + 1, Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    // The box grows by 30 pixels per row and stays centred on y = 120: with 3 rows
                    // it runs from y = 75 to 165.
                    drawOpeningBox(g, 0, 120 - 15 * rowCount, 320, 30 * rowCount);
                    if (animPhase == 1) {
                        g.setColor(textColor);
                        int col = 0, row = 0;
                        for (int i = 0; i < text.length; i++) {
                            // Characters are placed one by one at charsPerRow per row from 5
                            // pixels in, so the text wraps exactly where showMessage counted its
                            // rows.
                            g.drawChar(text[i], 5 + col * FontSize.charWidth, 120 - 11 * rowCount + row * FontSize.charHeight, 0);
                            col++;
                            if (col >= charsPerRow) {
                                col = 0;
                                row++;
                            }
                        }
                    }
                }
                break;
            case -7:
                drawOpeningBox(g, 0, 104, 320, 32);
                if (animPhase == 1) {
                    g.setColor(textColor);
                    g.drawChars(text, 0, text.length, 160, 120 - FontSize.yOffset, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case -8:
                // A 50-pixel box holds two centred lines, the first at y = 108 and the second at y
                // = 132, both lifted by the font offset.
                drawOpeningBox(g, 0, 95, 320, 50);
                if (animPhase == 1) {
                    g.setColor(textColor);
                    g.drawChars(text, 0, text.length, 160, 108 - FontSize.yOffset, Graphics.HCENTER | Graphics.TOP);
                    g.drawChars(secondLine, 0, secondLine.length, 160, 132 - FontSize.yOffset, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case -10:
                // Notice types 0 and 1 show one row in a 30-pixel box; the other types have two
                // rows and get 40 pixels.
                switch (noticeType) {
                    case 0:
                    case 1:
                        drawOpeningBox(g, 0, 105, 320, 30);
                        break;
                    default:
                        drawOpeningBox(g, 0, 100, 320, 40);
                        break;
                }
                if (animPhase == 1) {
                    // Type 0 starts at x = 168 and the others at x = 145, leaving room for what is
                    // drawn to the right of the first row.
                    if (noticeType == 0) {
                        drawNotice(g, 0xAED8D0, 168, 125, 33);
                    } else {
                        drawNotice(g, 0xAED8D0, 145, 125, 33);
                    }
                }
                break;
            default:
                // Anchored at its bottom right corner on the top edge of the box, the image sits
                // just above it at the right side of the screen.
                if (background != null) {
                    Renderer.drawImageTransformed(g, background, 0, 320, 240 - boxHeight, Graphics.BOTTOM | Graphics.RIGHT);
                }
                drawText(g, 0xAED8D0);
        }
    }

    /**
     * Draws a box that grows from the screen centre over a few calls, then stays as a full-width
     * framed strip. In phase 0 each call draws the previous size, then sets both half sizes to 8 *
     * animTick squared: 8, 32, 72, 128, then 200, which is clamped to 160 and switches to phase 1
     * on the fifth call. The half height is clamped to half of the boxHeight parameter, which
     * shadows the field of the same name. showMessage resets the counters so each message opens
     * again.
     */
    private void drawOpeningBox(Graphics g, int boxX, int boxY, int boxWidth, int boxHeight) {
        animTick++;
        switch (animPhase) {
            case 0: // 扩展
                g.setColor(0x243746);
                g.fillRect(160 - boxHalfWidth, boxY + boxHeight / 2 - boxHalfHeight, 2 * boxHalfWidth, 2 * boxHalfHeight);
                // The double outline is drawn only once the half width passes 5, so the first tiny
                // frame shows a plain fill.
                if (boxHalfWidth > 5) {
                    g.setColor(0xAED8D0);
                    g.drawRect(160 - boxHalfWidth, boxY + boxHeight / 2 - boxHalfHeight, 2 * boxHalfWidth, 2 * boxHalfHeight);
                    g.drawRect(161 - boxHalfWidth, boxY + 1 + boxHeight / 2 - boxHalfHeight, 2 * boxHalfWidth - 2, 2 * boxHalfHeight - 2);
                }
                boxHalfWidth = (short) (8 * animTick * animTick);
                boxHalfHeight = (short) (8 * animTick * animTick);
                if (boxHalfWidth >= 160) {
                    boxHalfWidth = 160;
                    animPhase = 1;
                }
                if (boxHalfHeight >= boxHeight / 2) {
                    boxHalfHeight = (short) (boxHeight / 2);
                }
                break;
            case 1: // 正常
                g.setColor(0x243746);
                g.fillRect(0, boxY, 320, boxHeight);
                g.setColor(0xAED8D0);
                g.drawRect(0, boxY, 320, boxHeight);
                g.drawRect(1, boxY + 1, 318, boxHeight - 2);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the caption tab from pieces of captionImage: a 6-pixel left cap, 20-pixel middle
     * tiles, one more tile flush against the right, and the cap drawn again with transform 1 at
     * the right end. For width 63 the tiles land at x = 6 and 26, the one at 46 is skipped because
     * 66 > 57, the closing tile goes to 37 and the right cap to 57, so overlap closes any gap.
     */
    private static void drawFrame(Graphics g, int width, int x, int y) {
        Renderer.drawImageRegion(g, GameView.getInstance().captionImage, 0, 0, 6, 23, 0, 0, y);
        int tileX = 6;
        for (; tileX < width - 12; tileX += 20) {
            if ((tileX + 20) <= (width - 6)) {
                Renderer.drawImageRegion(g, GameView.getInstance().captionImage, 8, 0, 20, 23, 0, tileX, y);
            }
        }
        Renderer.drawImageRegion(g, GameView.getInstance().captionImage, 8, 0, 20, 23, 0, width - 6 - 20, y);
        Renderer.drawImageRegion(g, GameView.getInstance().captionImage, 0, 0, 6, 23, 1, width - 6, y);
    }

    /**
     * Repeats the 119 by 58 dialogue tile at x = 0, 119 and 238, so three copies cover the
     * 320-pixel width, with their top at 240 - boxHeight.
     */
    private static void drawBackground(Graphics g, int boxHeight) {
        for (int i = 0; i < 320; i += 119) {
            Renderer.drawImageRegion(g, GameView.getInstance().dialogImage, 0, 0, 119, 58, 0, i, 240 - boxHeight);
        }
    }

    /**
     * Draws the default dialogue box: background, caption by displayMode, then the characters of
     * the current page from its start up to charPos. The textColor parameter shadows the field and
     * is the fallback colour when currentColor is negative, while mode 1 first copies the field
     * into currentColor.
     */
    private void drawText(Graphics g, int textColor) {
        drawBackground(g, boxHeight);
        switch (displayMode) {
            case 0:
                if (kind < 0) {
                    caption = Army.names[-(kind + 2)];
                } else {
                    caption = ScriptRunner.labels[kind - 1];
                }
                // The tab is 15 pixels wider than the caption; four 12-pixel characters give 63
                // pixels.
                drawFrame(g, caption.length() * FontSize.charWidth + 15, 0, 240 - boxHeight - FontSize.charHeight - 6);
                Renderer.drawText(g, caption, 5, 240 - boxHeight - 4, Graphics.BOTTOM | Graphics.LEFT, 0xffff00);
                break;
            case 1:
                currentColor = this.textColor;
                break;
            case 2:
                caption = "任务提示";
                drawFrame(g, caption.length() * FontSize.charWidth + 15, 0, 240 - boxHeight - FontSize.charHeight - 6);
                Renderer.drawText(g, caption, 5, 240 - boxHeight - 4, Graphics.BOTTOM | Graphics.LEFT, this.textColor);
                break;
            case 3:
                caption = "赏金提示";
                // Mode 3 uses a fixed strip from dialogImage instead of a tab sized to the
                // caption.
                Renderer.drawImageRegion(g, GameView.getInstance().dialogImage, 0, 60, 119, 22, 0, 0, 240 - boxHeight - FontSize.charHeight - 6);
                Renderer.drawText(g, caption, 5, 240 - boxHeight - 4, Graphics.BOTTOM | Graphics.LEFT, this.textColor);
                break;
        }
        if (currentColor < 0) {
            defaultColor = textColor;
            currentColor = textColor;
        }
        g.setColor(currentColor);
        // With pageLength 48 and 3 markers skipped on page 0, page 1 starts at index 48 + 3 = 51.
        int pageStart = pageLength * pageIndex + pageOffset;
        // relativePos moves once per drawn cell, not once per array index, so markers passed with
        // i += 2 or ++i take no cell; relativePos - pageStart then gives the column by %
        // charsPerLine and the row by / charsPerLine.
        int relativePos = pageStart - 1;
        for (int i = pageStart; i < charPos; i++) {
            if (text[i] == '#') { // 颜色控制，'#' 后跟颜色编号
                // The code is one digit; Integer.parseInt throws NumberFormatException for any
                // other character, and digits outside 1 to 7 leave the colour unchanged.
                switch (Integer.parseInt(String.valueOf(text[i + 1]))) {
                    case 1:
                        defaultColor = 0xffffff;
                        break;
                    case 2:
                        defaultColor = 0xff0000;
                        break;
                    case 3:
                        defaultColor = 0x00ff00;
                        break;
                    case 4:
                        defaultColor = 0x0000ff;
                        break;
                    case 5:
                        defaultColor = 0xffff00;
                        break;
                    case 6:
                        defaultColor = 0xff00ff;
                        break;
                    case 7:
                        defaultColor = 0x00ffff;
                        break;
                    default:
                        break;
                }
                savedColor = defaultColor;
                g.setColor(savedColor);
                // Skips the '#' and its digit, so the character drawn in this pass is the one
                // after the code.
                i += 2;
            } else if (text[i] == '$') { // 分页标记
                // A '$' restores the box colour; when more text follows, the character after it is
                // drawn in this same pass.
                g.setColor(textColor);
                if (i != text.length - 1) {
                    ++i;
                } else {
                    // A '$' as the last character stops the cursor one short of the end and flags
                    // a page break, so the next key press takes the page-break path.
                    charPos = text.length - 1;
                    typeState = 1;
                    pageBreakFlag = 1;
                }
                savedColor = -1;
            }
            ++relativePos;
            if (text[i] != '$') {
                g.drawChar(text[i], 15 + (relativePos - pageStart) % charsPerLine * FontSize.charWidth, 240 - baseY - FontSize.yOffset + (relativePos - pageStart) / charsPerLine * lineSpacing, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The arrow marks a complete page waiting for a key.
        if (typeState == 1 && blinkTimer > 5) { // 等待玩家操作
            g.setColor(0xAED8D0);
            g.fillTriangle(160, 235, 155, 232, 165, 232);
        }
    }

    /**
     * Acts only when key 144 is consumed. Pop-up kinds -6, -7, -8 and -10 close, but only once
     * their box has opened. For dialogue kinds, a press while typing finishes the page at once,
     * and a press while waiting either closes the message at its end or turns to the next page.
     */
    public final void handleInput() {
        if (MainCanvas.consumeKey(144)) {
            switch (kind) {
                case -6:
                case -7:
                case -8:
                case -10:
                    // A press during the opening animation is consumed and has no effect.
                    if (animPhase == 1) {
                        // 置零
                        GameScene.messageVisible = false;
                        GameScene.subSceneActive = false;
                        currentColor = 0xffffffff;
                        savedColor = 0xffffffff;
                    }
                    break;
                default:
                    switch (typeState) {
                        case 0: // 文本打字，直接显示到页末
                            // Repeats the typing step of updateTyping without drawing; tickCount
                            // keeps counting from the characters already typed, so the loop stops
                            // after the same pageLength characters a slow page would show, or at
                            // the end of the text, within at most 1000 steps.
                            for (int step = 0; step < 1000; step++) {
                                tickCount++;
                                if (charPos < text.length) {
                                    if (text[charPos] == '#') {
                                        pendingChars += 2;
                                        colorTagSeen = 1;
                                        charPos += 2;
                                    } else if (text[charPos] == '$') {
                                        pendingChars += 1;
                                        charPos += 1;
                                    }

                                    if (pageIndex > 0) {
                                        if (charPos == pageLength * pageIndex && text[charPos] == '#') {
                                            pendingChars = 0;
                                        }
                                        if (charPos == (2 + pageLength) * pageIndex && charPos != text.length && text[charPos] == '$') {
                                            pendingChars = 0;
                                        }
                                        if (charPos == (2 + pageLength) * pageIndex && charPos == text.length - 1 && text[charPos] == '$') {
                                            finishPage();
                                        }
                                        if (charPos == text.length - 2 && text[charPos + 1] == '$') {
                                            charPos = text.length;
                                            typeState = 1;
                                            tickCount = 0;
                                        }
                                    }
                                }
                                charPos += 1;
                                switch (colorTagSeen) {
                                    case 1:
                                        if (pageIndex > 0) {
                                            if (pageLength + pendingChars + pageOffset == charPos) {
                                                pendingChars = 0;
                                            }
                                            colorTagSeen = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (tickCount == pageLength || charPos >= text.length) {
                                    if (charPos >= text.length) {
                                        charPos = text.length;
                                    }
                                    typeState = 1;
                                    tickCount = 0;
                                    break;
                                }
                            }
                            break;
                        case 1: // 等待玩家操作
                            // The flag comes from the drawing loop finding a trailing '$'; that
                            // case goes to finishPage.
                            if (pageBreakFlag == 0) {
                                // The whole text has been shown, so the message is hidden and
                                // GameView's taskStep goes back to 0.
                                if (charPos == text.length) {
                                    GameScene.messageVisible = false;
                                    GameScene.subSceneActive = false;
                                    background = null;
                                    currentColor = 0xffffffff;
                                    savedColor = 0xffffffff;
                                    typeState = 0;
                                    GameView.getInstance().taskStep = 0;
                                } else {
                                    ++pageIndex;
                                    typeState = 0;
                                    pageBreakFlag = 0;
                                    // Markers skipped on the finished page move the next page's
                                    // start forward, matching pageStart in drawText.
                                    pageOffset += pendingChars;
                                    pendingChars = 0;
                                    // A colour set by a '#' code carries over to the new page;
                                    // after a '$' savedColor is -1, so the next draw falls back to
                                    // the box colour.
                                    if (savedColor > 0) {
                                        currentColor = savedColor;
                                    } else {
                                        currentColor = 0xffffffff;
                                    }
                                    typeState = 0;
                                }
                            } else {
                                finishPage();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Hides the message and also advances the page counters, folding pendingChars into pageOffset
     * and clearing the page-break flag. It runs from a key press after a trailing '$' was flagged,
     * and from the typing step when the cursor rests on a final '$' at index (pageLength + 2) *
     * pageIndex.
     */
    private void finishPage() {
        GameScene.messageVisible = false;
        GameScene.subSceneActive = false;
        background = null;
        currentColor = 0xffffffff;
        savedColor = 0xffffffff;
        ++pageIndex;
        typeState = 0;
        pageOffset += pendingChars;
        pendingChars = 0;
        pageBreakFlag = 0;
    }

    /**
     * Advances typing by one visible character per call, or counts wait frames for the blinking
     * arrow. A '#' at the cursor is skipped with its digit and a '$' on its own, both counted in
     * pendingChars, and the character after them is typed in the same step. The page pauses in
     * typeState 1 when tickCount reaches pageLength or the cursor passes the end, where charPos is
     * clamped to text.length.
     */
    private void updateTyping() {
        switch (typeState) {
            case 0: // 文本打字
                tickCount++; // 帧数
                if (charPos < text.length) {
                    if (text[charPos] == '#') { // 颜色
                        pendingChars += 2;
                        colorTagSeen = 1;
                        charPos += 2;
                    } else if (text[charPos] == '$') { // 分页标记
                        pendingChars += 1;
                        charPos += 1;
                    }

                    // On later pages these checks fix the marker count at page boundaries:
                    // pendingChars is cleared when a marker sits at a computed page start, a final
                    // '$' at such a start ends the message through finishPage, and a '$' as the
                    // last character moves the cursor to the end and pauses.
                    if (pageIndex > 0) {
                        if (charPos == pageLength * pageIndex && text[charPos] == '#') {
                            pendingChars = 0;
                        }
                        if (charPos == (2 + pageLength) * pageIndex && charPos != text.length && text[charPos] == '$') {
                            pendingChars = 0;
                        }
                        if (charPos == (2 + pageLength) * pageIndex && charPos == text.length - 1 && text[charPos] == '$') {
                            finishPage();
                        }
                        if (charPos == text.length - 2 && text[charPos + 1] == '$') {
                            charPos = text.length;
                            typeState = 1;
                            tickCount = 0;
                        }
                    }
                }
                charPos += 1;
                // After a '#' skip on a later page, pendingChars is cleared if the cursor has
                // reached pageLength + pendingChars + pageOffset; the flag is then cleared, while
                // on page 0 it stays set.
                switch (colorTagSeen) {
                    case 1:
                        if (pageIndex > 0) {
                            if (pageLength + pendingChars + pageOffset == charPos) {
                                pendingChars = 0;
                            }
                            colorTagSeen = 0;
                        }
                        break;
                    default:
                        break;
                }
                // With pageLength 48, the 48th step of a page sets tickCount to 48 and pauses,
                // even when text remains.
                if (tickCount != pageLength && charPos < text.length) {
                    break;
                }
                if (charPos >= text.length) {
                    charPos = text.length;
                }
                typeState = 1;
                tickCount = 0;
                break;
            case 1:
                // Counts 1 to 10 and wraps to 0, an 11-frame cycle.
                blinkTimer = ++blinkTimer > 10 ? 0 : blinkTimer;
                break;
            default:
                break;
        }
    }

    /**
     * Resets the paging state for a new text and recomputes the layout, leaving 30 of the 320
     * pixels free: with a 12-pixel font, charsPerLine = 290 / 12 = 24 and pageLength = 48.
     */
    private void setText(char[] s, int ignore) {
        text = s;
        pageIndex = 0;
        charPos = 0;
        typeState = 0;
        pendingChars = 0;
        pageOffset = 0;
        blinkTimer = 0;
        currentColor = 0xffffffff;
        tickCount = 0;
        charsPerLine = (320 - 30) / FontSize.charWidth; // 每行字符数
        pageLength = charsPerLine << 1; // 每页字符数 = 每行字符数 * 2 行
    }

    /**
     * Opens a message of the given kind: it restarts the opening animation, picks text colour and
     * display mode for the special kinds, then loads the text through setText and shows the
     * message. Kinds without a case here keep the previous textColor and use caption mode 0, which
     * takes a name from Army.names or ScriptRunner.labels.
     */
    public final void showMessage(int index, char[] msg) {
        animPhase = 0;
        boxHalfWidth = 0;
        boxHalfHeight = 0;
        animTick = 0;
        kind = (byte) index;
        switch (index) {
            case -5:
                textColor = 0xff0000;
                displayMode = 2;
                break;
            case -6:
                textColor = 0xDBDBD3;
                displayMode = 1;
                charsPerRow = (byte) ((320 - 10) / FontSize.charWidth);
                int msgLength = msg.length;
                if (msgLength > charsPerRow) {
                    multiRow = true;
                    // Rows are rounded up: 60 characters at 25 per row give 60 / 25 = 2 with a
                    // remainder, so 3 rows.
                    rowCount = (msgLength % charsPerRow == 0) ? (byte) (msgLength / charsPerRow) : (byte) (msgLength / charsPerRow + 1);
                } else {
                    multiRow = false;
                }
                break;
            case -7:
                textColor = 0xDBDBD3;
                displayMode = 1;
                break;
            case -8:
                displayMode = 3;
                textColor = 0xDBDBD3;
                break;
            case -9:
                displayMode = 3;
                textColor = 0xff0000;
                break;
            default:
                displayMode = 0;
                break;
        }

        setText(msg, 1);
        GameScene.messageVisible = true;
    }

    /**
     * Stores the banner text and its lifetime in frames on GameScene; drawBanner counts it down
     * and hides the overlay when it reaches 0.
     */
    public final void showBanner(char[] text, int duration) {
        bannerColor = 0xffffff;
        this.banner = text;
        GameScene.getInstance().bannerTicks = duration;
        GameScene.getInstance().overlayVisible = true;
    }

    public final void drawBanner(Graphics g) {
        // The strip is 20 pixels wider than the text and centred on x = 160: 5 characters of 12
        // pixels give width 80 and left edge 160 - 30 - 10 = 120.
        int bannerWidth = banner.length * FontSize.charWidth + 20;
        int bannerX = 160 - (banner.length * FontSize.charWidth / 2) - 10;
        int bannerY = 7;
        Renderer.fillColorRect(g, 0x20363F, bannerX, bannerY, bannerWidth, 25);
        g.setColor(bannerColor);
        // Anchored at its bottom, the text sits inside the 25-pixel strip that runs from
        // y = 7 to 32.
        g.drawChars(banner, 0, banner.length, 160, 29, Graphics.HCENTER | Graphics.BOTTOM);
        // Each call uses one tick, so a duration of 30 keeps the banner for 30 draws, and a
        // duration of 0 or less still draws once before hiding.
        GameScene.getInstance().bannerTicks--;
        if (GameScene.getInstance().bannerTicks <= 0) {
            GameScene.getInstance().bannerTicks = 0;
            GameScene.getInstance().overlayVisible = false;
        }
    }

    /**
     * Sets up a kind -8 box with two centred lines that paint draws whole once the box has opened;
     * the typing step still runs over the first line each frame, using the paging fields reset
     * here.
     */
    public final void showTwoLines(String firstLine, String secondLine) {
        // 初始化基本状态
        kind = -8;
        pageIndex = 0;
        charPos = 0;
        typeState = 0;
        blinkTimer = 0;

        // 设置文本内容
        text = firstLine.toCharArray();
        this.secondLine = secondLine.toCharArray();
        textColor = 0xffffff;

        // 计算显示参数
        charsPerLine = (320 - 30) / FontSize.charWidth;
        pageLength = charsPerLine << 1;

        // 显示界面效果
        GameScene.messageVisible = true;
    }

    /**
     * Stores the notice data and shows it as kind -10; paint skips typing for this kind and draws
     * through drawNotice once the box has opened.
     */
    public final void showNotice(int type, int index, int subType, int subIndex, int value) {
        kind = -10;
        this.noticeType = type;
        this.noticeTitle = index;
        this.subType = subType;
        this.subIndex = subIndex;
        this.noticeValue = value;
        GameScene.messageVisible = true;
    }

    /**
     * Draws rows of icon data by noticeType: 0 is the title row, 1 adds noticeValue as a number
     * after it, 2 draws the title above a title or equipment row chosen by subType with the number
     * after that row, and 3 draws the title above the reward row picked by noticeValue. Numbers
     * are offset 12 pixels per entry of the row they follow, plus the gap for type 2.
     */
    private void drawNotice(Graphics g, int highlightColor, int x, int y, int anchor) {
        switch (noticeType) {
            case 0:
                Renderer.drawIconRow(g, Assets.iconFrames[noticeTitle], highlightColor, x, 125, 33, 0, 0, 0, 0, false);
                break;
            case 1:
                Renderer.drawIconRow(g, Assets.iconFrames[noticeTitle], highlightColor, x, 125, 33, 0, 0, 0, 0, false);
                Renderer.drawNumber(g, noticeValue, highlightColor, x + Assets.iconFrames[noticeTitle].length * 12, 121, 33, false);
                break;
            case 2:
                Renderer.drawIconRow(g, Assets.iconFrames[noticeTitle], highlightColor, x + 15, 117, 33, 0, 0, 0, 0, false);
                short[] iconData = null;
                int gap = 0;
                switch (subType) {
                    case 1:
                        gap = 15;
                        iconData = Assets.titleIds[subIndex][0];
                        break;
                    case 2:
                        gap = 20;
                        iconData = Assets.equipNames[subIndex][0];
                        break;
                }
                Renderer.drawIconRow(g, iconData, highlightColor, x + 15, 137, 33, 0, 0, 0, 0, false);
                // subType must be 1 or 2 for this notice type; any other value leaves iconData null
                // and this length read throws.
                Renderer.drawNumber(g, noticeValue, highlightColor, x + gap + iconData.length * 12, 138, 33, true);
                break;
            case 3:
                Renderer.drawIconRow(g, Assets.iconFrames[noticeTitle], highlightColor, x, 125, 33, 0, 0, 0, 0, false);
                Renderer.drawIconRow(g, Assets.rewardTexts[noticeValue][0], highlightColor, x, 138, 33, 0, 0, 0, 0, false);
                break;
            default:
                break;
        }
    }

    /**
     * Prepares a choice prompt: options[0] becomes the typed text and options[1] onward are the
     * choices drawAndUpdate lists once the prompt is fully shown. Type 2 uses caption mode 4;
     * other types name the speaker from index as in mode 0. selectedOption keeps its value from
     * the last prompt.
     */
    public final void setOptions(byte type, byte index, String[] options) {
        isShowing = true;
        char[] msg;
        this.options = options;
        kind = index;
        if (type == 2) {
            displayMode = 4;
            msg = this.options[0].toCharArray();
            textColor = 0xff0000;
        } else {
            displayMode = 0;
            msg = this.options[0].toCharArray();
            textColor = 0xDBDBD3;
        }

        setText(msg, 1);
    }

    /**
     * Handles keys and draws a choice prompt on each call. Until the prompt is fully typed, key
     * 144 fast-forwards or turns pages as in handleInput, except that the end of the text leaves
     * the box open; after that, keys 8 and 4 move the highlight and key 16 confirms it through
     * ScriptRunner.jumpToOption. It then advances typing, draws box, caption and current page, and
     * the choices once charPos equals text.length.
     */
    public final void drawAndUpdate(Graphics g, int textColor) {
        if (charPos == text.length) { // 显示选项时
            if (MainCanvas.consumeKey(8)) {
                // The highlight wraps within 1 to options.length - 1: with a prompt and three
                // choices, moving back from 1 gives 3 and moving forward from 3 gives 1.
                selectedOption = --selectedOption < 1 ? (byte) (options.length - 1) : selectedOption;
            } else if (MainCanvas.consumeKey(4)) {
                selectedOption = ++selectedOption > (options.length - 1) ? 1 : selectedOption;
            } else if (MainCanvas.consumeKey(16)) {
                ScriptRunner.getInstance().jumpToOption(selectedOption);
                isShowing = false; //重置
            }
        } else if (MainCanvas.consumeKey(144)) {
            switch (typeState) {
                case 0: // 文本打字，直接显示到页末
                    for (int step = 0; step < 1000; step++) {
                        tickCount++;
                        // This loop stops consuming markers one character before the end, unlike
                        // the one in handleInput.
                        if (charPos < text.length - 1) {
                            if (text[charPos] == '#') {
                                pendingChars += 2;
                                colorTagSeen = 1;
                                charPos += 2;
                            } else if (text[charPos] == '$') {
                                pendingChars += 1;
                                charPos += 1;
                            }

                            if (pageIndex > 0) {
                                if (charPos == pageLength * pageIndex && text[charPos] == '#') {
                                    pendingChars = 0;
                                }
                                if (charPos == (2 + pageLength) * pageIndex && charPos != text.length && text[charPos] == '$') {
                                    pendingChars = 0;
                                }
                                if (charPos == (2 + pageLength) * pageIndex && charPos == text.length - 1 && text[charPos] == '$') {
                                    finishPage();
                                }
                                if (charPos == text.length - 2 && text[charPos + 1] == '$') {
                                    charPos = text.length;
                                    typeState = 1;
                                    tickCount = 0;
                                }
                            }
                        }
                        charPos += 1;
                        switch (colorTagSeen) {
                            case 1:
                                if (pageIndex > 0) {
                                    if (pageLength + pendingChars + pageOffset == charPos) {
                                        pendingChars = 0;
                                    }
                                    colorTagSeen = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        if (tickCount == pageLength || charPos >= text.length) {
                            if (charPos >= text.length) {
                                charPos = text.length;
                            }
                            typeState = 1;
                            tickCount = 0;
                            break;
                        }
                    }
                    break;
                case 1: // 等待玩家操作
                    if (pageBreakFlag == 0) {
                        // At the end of the text only the colours are reset, and the choices are
                        // shown next instead of closing the box.
                        if (charPos == text.length) {
                            currentColor = 0xffffffff;
                            savedColor = 0xffffffff;
                        } else {
                            ++pageIndex;
                            typeState = 0;
                            pageOffset += pendingChars;
                            pendingChars = 0;
                            if (savedColor > 0) {
                                currentColor = savedColor;
                            } else {
                                currentColor = 0xffffffff;
                            }
                        }
                    } else {
                        // A flagged trailing '$' turns the page here without calling finishPage,
                        // so the box stays open.
                        currentColor = 0xffffffff;
                        ++pageIndex;
                        typeState = 0;
                        pageBreakFlag = 0;
                        pageOffset += pendingChars;
                        pendingChars = 0;
                    }
                    break;
            }
        }
        baseY = 45;
        boxHeight = 60;
        lineSpacing = (byte) (FontSize.charHeight + 2);
        updateTyping();
        drawBackground(g, boxHeight);
        // Only modes 0 and 4 set a caption; any other mode reuses the last one.
        switch (displayMode) {
            case 0:
                if (kind < 0) {
                    caption = Army.names[-(kind + 2)];
                } else {
                    caption = ScriptRunner.labels[kind - 1];
                }
                break;
            case 4:
                caption = "提示";
                break;
        }
        if (caption != null) {
            drawFrame(g, caption.length() * FontSize.charWidth + 15, 0, 240 - boxHeight - FontSize.charHeight - 6);
            // A caption from Army.names is drawn in 0xffffff, or in 0xff0000 for the mode 4
            // prompt; one from ScriptRunner.labels is drawn in 0xffffff.
            if (kind < 0) {
                if (displayMode == 4) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0xffffff);
                }
                // Anchored at its bottom left, the caption's baseline sits 4 pixels above the
                // text box.
                g.drawString(caption, 5, 240 - boxHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.setColor(0xffffff);
                g.drawString(caption, 5, 240 - boxHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (currentColor < 0) {
            defaultColor = textColor;
            currentColor = textColor;
        }
        g.setColor(currentColor);
        // Page start and cell placement follow drawText, except that rows begin 5 pixels from the
        // left edge instead of 15.
        int pageStart = pageLength * pageIndex + pageOffset;
        int relativePos = pageStart - 1;
        for (int i = pageStart; i < charPos; i++) {
            if (text[i] == '#') { // 颜色控制，'#' 后跟颜色编号
                switch (Integer.parseInt(String.valueOf(text[i + 1]))) {
                    case 1:
                        defaultColor = 0xffffff;
                        break;
                    case 2:
                        defaultColor = 0xff0000;
                        break;
                    case 3:
                        defaultColor = 0x00ff00;
                        break;
                    case 4:
                        defaultColor = 0x0000ff;
                        break;
                    case 5:
                        defaultColor = 0xffff00;
                        break;
                    case 6:
                        defaultColor = 0xff00ff;
                        break;
                    case 7:
                        defaultColor = 0x00ffff;
                        break;
                    default:
                        break;
                }
                savedColor = defaultColor;
                g.setColor(savedColor);
                i += 2;
            } else if (text[i] == '$') { // 分页标记
                g.setColor(textColor);
                if (i != text.length - 1) {
                    ++i;
                } else {
                    charPos = text.length - 1;
                    typeState = 1;
                    pageBreakFlag = 1;
                }
                savedColor = -1;
            }
            ++relativePos;
            if (text[i] != '$') {
                g.drawChar(text[i],  5 + ((relativePos - pageStart) % charsPerLine) * FontSize.charWidth, 240 - baseY - FontSize.yOffset + (relativePos - pageStart) / charsPerLine * lineSpacing, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The arrow is hidden once the prompt is complete, when the choices take over.
        if (typeState == 1 && blinkTimer > 5 && charPos != text.length) {
            g.setColor(0xffffff);
            g.fillTriangle(160, 235, 155, 232, 165, 232);
        }
        // 是否展示对话选项
        if (charPos == text.length) {
            // 显示选项文本
            for (int i = 1; i < options.length; i++) {
                // Choice i sits (i - 1) * (lineSpacing + 5) pixels below the first: with a
                // 12-pixel font, lineSpacing is 14, the boxes start at y = 86, 105 and 124, and
                // each label's bottom meets its box bottom at 100, 119 and 138.
                int optionColor = (selectedOption == i) ? 0xAED8D0 : 0x948989;

                // Every choice gets a style 1 box, and the highlighted one gets a style 2 box
                // drawn over it.
                GameView.getInstance().drawBox(g, 1, 90, 110 - 2 * FontSize.charHeight + (i - 1) * (lineSpacing + 5), 140, lineSpacing, 180, true);

                if (selectedOption == i) {
                    GameView.getInstance().drawBox(g, 2, 90, 110 - 2 * FontSize.charHeight + (i - 1) * (lineSpacing + 5), 140, lineSpacing, 40, true);
                }
                Renderer.drawText(g, options[i], 160, 120 - FontSize.charHeight - 8 + (i - 1) * (lineSpacing + 5), Graphics.HCENTER | Graphics.BOTTOM, optionColor);
            }
        }

    }
}
