/*
 * Runs the whole application on one canvas: a loop thread calls update() for the current screen
 * and then repaints, and paint() dispatches to a draw method for the same screen. Key callbacks on
 * the event thread turn key codes into bit masks in keyState, and each frame turns those into
 * pressed and released edges that update() and the game session read. Screens share static list
 * state (menuEntries, optionGroups, textLines, selectedIndex). setState fills that state before it
 * switches screenState, and exitScreen clears it on the way back to the menu. Settings, the saved
 * game and level times are serialized into one record of a record store. Images are cut from
 * resource files that are cached one file at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Центральный класс приложения — канвас, который рисует все экраны игры, обрабатывает ввод,
 * управляет состоянием приложения и запускает игровой цикл.
 */
public final class MainCanvas extends GameCanvas implements Runnable {

    // Размеры файлов ресурсов d0..d5 в байтах
    private static final int[] resourceSizes = {54107, 73499, 41406, 53470, 11122, 121};

    // Клавиши, нажатые в этом кадре
    private static int pressedKeys = 0;
    // Клавиши, отпущенные в этом кадре
    private static int releasedKeys = 0;
    // Текущее нажатое состояние
    private static int keyState = 0;
    // Состояние клавиатуры в предыдущем кадре
    private static int prevKeyState = 0;
    // Клавиши, отпущенные до того, как кадр их обработал
    private static int pendingKeys = 0;
    // Блокировка ввода (в кадрах)
    private static int inputLock = 0;

    /**
     * Values held in screenState; update() and drawScreen() switch on them, and the value -1, set
     * by the confirm screen, ends the loop in run().
     */
    static final int STATE_LOGO = 0;      // Загрузка логотипа
    static final int STATE_BANNER = 1;    // Отображение загрузочной заставки
    static final int STATE_MENU = 2;      // Основное меню
    static final int STATE_LEVELS = 3;    // Список уровней
    static final int STATE_RECORDS = 5;   // Таблица времён по уровням
    static final int STATE_INFO = 6;      // Текстовая страница
    static final int STATE_ABOUT = 7;     // О программе
    static final int STATE_OPTIONS = 8;   // Экран настроек
    static final int STATE_CONFIRM = 9;   // Подтверждение выхода
    static final int STATE_GAME = 10;     // Режим игры
    static final int STATE_LANGUAGE = 11; // Выбор языка
    static final int STATE_EXTRA = 12;    // Дополнительный пункт меню

    // Текущее состояние экрана
    private static int screenState = 0;
    /**
     * Sub-step within the current screen. The main menu treats 0 as entries not built yet,
     * exitScreen picks a value per source screen, and the extra screen uses it to run its start
     * step once.
     */
    private static int stateStep = 0;
    // Приложение свёрнуто
    boolean paused = false;
    // Флаг запроса перерисовки
    static boolean needsRepaint = false;
    // Тексты левой и правой софт-клавиш
    private static String leftSoftText = null;
    /**
     * drawSoftKeys draws a side only when both its text and its TextLabel are non-null;
     * setSoftKeys sets each pair together.
     */
    private static String rightSoftText = null;
    // Показан диалог паузы
    static boolean dialogShown = false;
    // Кэш буфер для загрузки изображения и его текущий индекс ресурса
    private static byte[] imageBuffer;
    /**
     * Resource file whose bytes are held in imageBuffer; -1 means none, so the first loadImage
     * call reads its file.
     */
    private static int loadedImageIndex = -1;
    // Пункты основного меню
    String[] menuItems;
    // Шрифт, используемый для отрисовки пунктов меню и кнопок
    static Font font = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_SMALL);
    // Высота шрифта в пикселях
    static int fontHeight = font.getHeight();
    // Вертикальное расстояние между пунктами меню
    static final int itemGap = TextLabel.lineHeightOf(0) / 3;
    // Полный размер элемента (текст + прокладка)
    static int itemStep = TextLabel.lineHeightOf(0) + itemGap;
    // Ширина символа '0'
    static final int charWidth = TextLabel.charWidth('0', 1);
    // Ширина текста: ширина экрана минус отступы с каждой стороны
    static final int contentWidth = 240 - 4 * charWidth;
    // Флаг блокировки ввода при переходе между экранами
    public static boolean transitioning = false;
    // Активный экземпляр игровой сессии
    static GameSession gameScreen;
    // Тексты пунктов списков
    static String[] menuLabels;
    /**
     * Level names for the left column of the records screen; menuLabels holds the times in the
     * right column.
     */
    static String[] menuValues;
    // Изображение заставки
    static Image splashImage = null;
    // Курсор изображения, используемый для пунктов меню
    static Image cursorImage;
    // Подложка под надписи софт-клавиш
    private static Image softKeyImage;
    // Рамка экрана
    static Image borderImage;
    // Стрелки прокрутки
    static Image arrowImage;
    // Таймер анимации (в мс)
    int animTimer = 0;
    // Надписи левой и правой софт-клавиш
    static TextLabel leftSoftLabel;
    static TextLabel rightSoftLabel;
    // Высота одной строки текста в пикселях (символьная высота + отступ)
    public static final int rowHeight = fontHeight + 2;
    // Кадр анимации курсора
    static int animFrame = 0;
    // Лучшие времена по уровням
    static int[] playTimes;
    /**
     * Written and read as UTF strings in the stored record; these defaults hold until loadSettings
     * reads one.
     */
    static String profileText = "";
    static String profileName = "name";
    // Двумерный массив объектов TextLabel для строк параметров
    static TextLabel[][] optionGroups;
    // Координаты x для каждой колонки параметров
    static int[] optionAlign;
    // Привязка текста для каждой колонки параметров
    static int[] optionMargins;
    // Количество строк, помещающихся на странице параметров
    static int pageSize;
    // Сохранённый уровень (-1 если нет, -2 при пустом хранилище)
    public static int savedLevel;
    /**
     * Play time copied into GameSession.elapsedMillis when the saved game is continued.
     */
    public static long savedTime;
    // Сохранённое состояние игры
    public static byte[] savedState;

    /**
     * The position chosen on the language screen becomes languageIndex and loads the string table
     * named "lng" followed by that index.
     */
    private static String[] languageNames = {
            "English", "Deutsch", "Français", "Español", "Italiano"
    };
    private static String[] languageTitles =
            {"Select Language", "Sprache wählen", "Choisir langue", "Elegir idioma", "Scegli lingua"};
    /**
     * Milliseconds the logo has left to show; it counts down by each frame's elapsed time.
     */
    private static int splashTimer = 0;
    /**
     * Frames counted on the logo and banner screens. The banner prompt shows while tickCounter %
     * 10 is below 5, so it is on for five frames and off for five.
     */
    private static int tickCounter = 0;
    /**
     * Reset before GMidlet.instance.startExtra() in updateMessage; if it is still false
     * afterwards, the extra screen returns to the menu.
     */
    public static boolean actionDone = false;
    // Межстрочный интервал текстовых страниц
    private static int spacing = TextLabel.lineHeightOf(1) / 8;
    /**
     * Top and bottom padding used by drawTextLinesPadded: half a scale-1 line height.
     */
    static int margin = TextLabel.lineHeightOf(1) / 2;
    // Выбранный язык (-1 если никакой)
    private static int languageIndex = -1;

    // Границы области списка параметров
    static int menuTop = 0;
    /**
     * Last list area computed by the option screens and drawOptionGrid, in screen pixels.
     */
    static int menuBottom = 320;

    // Значок текущего диалога
    public static Image dialogIcon;
    // Заголовок экрана
    static TextLabel dialogLabel;

    // Индекс выбранного пункта
    static int selectedIndex;
    // Массив TextLabel для записей меню
    static TextLabel[] menuEntries;
    // Строки текстовой страницы
    static TextLabel[] textLines;
    // Индекс первой видимой строки
    static int textScroll = 0;
    // Количество строк, которые помещаются на странице (вычисляется при рендеринге)
    static int linesPerPage = 0;

    /**
     * GameCanvas(false) keeps key events flowing to keyPressed and keyReleased, which all input
     * here depends on. Full-screen mode removes the system bars, and all drawing uses fixed
     * 240x320 coordinates.
     */
    MainCanvas() {
        super(false);
        setFullScreenMode(true);
        paused = false;
        init();
    }

    /**
     * Called by the platform when the canvas is hidden; pause() then stops music and asks a
     * running game to exit.
     */
    protected final void hideNotify() {
        pause();
    }

    /**
     * Called when the canvas becomes visible again; resume() clears the paused flag and restarts
     * music only on menu-type screens.
     */
    protected final void showNotify() {
        resume();
    }

    /**
     * Clears paused and forces a repaint. Music resumes only when it is enabled, the screen is
     * past the logo and is not the game, and no pause dialog is up. When the dialog is up,
     * updateDialog restarts music once the dialog closes.
     */
    public final void resume() {
        if (paused) {
            paused = false;
            needsRepaint = true;
        }
        if (Music.isOn() && screenState >= STATE_BANNER && screenState != STATE_GAME) {
            if (dialogShown) {
                return;
            }
            Music.resume();
        }
        if (dialogShown) {
            return;
        }
    }

    /**
     * Does nothing while the pause dialog is shown. Otherwise it stops and suspends music, sets
     * paused so that run() skips update and drawing, and calls pauseGame.
     */
    public final void pause() {
        if (!paused) {
            if (dialogShown) {
                return;
            }
            Music.stop();
            Music.suspend();
            paused = true;
            pauseGame();
        }
    }

    public static void clearRepaintFlag() {
        needsRepaint = false;
    }

    /**
     * Maps a raw key code to the bit used in keyState. Game actions are tried first, so on a
     * device that maps a digit key to UP that key yields 1 rather than its digit bit. Codes with
     * no such action fall through to fixed codes for arrows, soft keys and the keypad, and unknown
     * codes yield 0.
     */
    private int keyCodeToMask(int keyCode) {
        try {
            // getGameAction throws for codes the platform does not accept; the catch lets the
            // fixed table below decide instead.
            int gameAction = getGameAction(keyCode);

            switch (gameAction) {
                case Canvas.UP:
                    return 1;
                case Canvas.DOWN:
                    return 2;
                case Canvas.FIRE:
                    return 128;
                case Canvas.LEFT:
                    return 4;
                case Canvas.RIGHT:
                    return 8;
                default:
                    break;
            }
        } catch (Exception e) {
            // Fallback to hardcoded values
        }

        // Hardcoded key mappings
        switch (keyCode) {
            case -1:    // UP
                return 1;
            case -2:    // DOWN
                return 2;
            case -3:    // LEFT
                return 4;
            case -4:    // RIGHT
                return 8;
            case -5:    // FIRE
                return 128;
            // -7 and -666 map to the back bit 0x20 and -6 to the forward bit 0x10. exitScreen
            // tests 0x20, and the confirm masks 0x1090 and 0x10 include 0x10.
            case -7:    // right soft key
            case -666:
                return 0x20;  // back
            case -6:    // left soft key
                return 0x10;  // forward
            case -10:
                return 0x40;

            // Keypad digits, '*' and '#' get one bit each from 0x100 upward, so masks such as
            // 0x201 (UP or '2') and 0x8002 (DOWN or '8') test an arrow and its digit together.
            case 49: return 0x000100;  // 1
            case 50: return 0x000200;  // 2
            case 51: return 0x000400;  // 3
            case 52: return 0x000800;  // 4
            case 53: return 0x001000;  // 5
            case 54: return 0x002000;  // 6
            case 55: return 0x004000;  // 7
            case 56: return 0x008000;  // 8
            case 57: return 0x010000;  // 9
            case 48: return 0x020000;  // 0
            case 42: return 0x040000;  // *
            case 35: return 0x080000;  // #
            default: return 0;
        }
    }

    /**
     * Runs on the event thread and is synchronized with the frame code that turns keyState into
     * edges. A press replaces keyState rather than adding to it, so only the latest key counts as
     * held.
     */
    protected final synchronized void keyPressed(int keyCode) {
        System.out.println("Нажата клавиша" + keyCode);

        // While inputLock is above zero, presses are dropped; run() counts it down once per pass.
        if (inputLock > 0) {
            return;
        }

        keyState = keyCodeToMask(keyCode);

        // Pressing a soft key that the last frame already saw as held would give no new edge,
        // since pressedKeys is ~prevKeyState & keyState. Clearing prevKeyState makes the next
        // frame report it again: prevKeyState 0x20 plus a new 0x20 press then yields pressedKeys
        // 0x20.
        if ((keyState & (prevKeyState & (0x10 | 0x20))) != 0) { // 0x10 forward, 0x20 back
            pressedKeys = 0;
            prevKeyState = 0;
        }
    }

    /**
     * Repeats assign the same mask again, and because prevKeyState already holds it, no new press
     * edge appears.
     */
    protected final synchronized void keyRepeated(int keyCode) {
        System.out.println("Нажата клавиша" + keyCode);

        if (inputLock > 0) {
            return;
        }

        keyState = keyCodeToMask(keyCode);
    }

    /**
     * If a frame has already seen the key (its bit is in prevKeyState), the bit is cleared.
     * Otherwise press and release came within one frame, so the bit goes to pendingKeys and
     * keyState stays set. The next edge computation reports the press and then clears keyState, so
     * quick taps still register.
     */
    protected final synchronized void keyReleased(int keyCode) {
        if ((prevKeyState & keyCodeToMask(keyCode)) != 0) {
            keyState &= ~keyCodeToMask(keyCode);
        } else {
            pendingKeys |= keyCodeToMask(keyCode);
        }
    }

    /**
     * Closes the pause dialog on any newly pressed key. After resume() it yields 50 times before
     * restarting music on menu-type screens. It then clears all key masks so the closing key is
     * not seen by update() in the same pass.
     */
    private void updateDialog() {
        if (dialogShown) {
            // Любая клавиша закрывает диалог паузы
            if (pressedKeys != 0 || checkDismiss()) {
                dialogShown = false;
                resume();
                for (int i = 0; i < 50; i++) {
                    Thread.yield();
                }
                if (Music.isOn() && screenState >= STATE_BANNER && screenState != STATE_GAME) {
                    Music.play(0);
                }
                keyState = 0;
                releasedKeys = 0;
                pressedKeys = 0;
            }
            needsRepaint = true;
            return;
        }
    }

    /**
     * Draws the pause box centred on the screen. Its height is two font lines plus 16, so with a
     * 12-pixel font the box is 40 high and starts at y 140. The first string ends at y 160 and the
     * second starts at y 162.
     */
    private static void drawDialog(Graphics g) {
        if (dialogShown) {
            g.setClip(0, 0, 240, 320);
            // Белый диалоговый прямоугольник с темной границей
            g.setColor(0xffffff);
            final int dialogHeight = fontHeight * 2 + 16;
            final int dialogY = 160 - (dialogHeight / 2);
            g.fillRoundRect(4, dialogY, 232, dialogHeight, 8, 8);
            g.setColor(0x1f82);
            g.drawRoundRect(4, dialogY, 232, dialogHeight, 8, 8);

            // Отображаемое сообщение
            g.setFont(font);
            g.setColor(0xfcd305);
            g.drawString(StringTable.strings[17],
                    120, 160,
                    Graphics.HCENTER | Graphics.BOTTOM);
            g.setColor(0x1f82);
            g.drawString(StringTable.strings[0],
                    120, 162,
                    Graphics.HCENTER | Graphics.TOP);
        }

    }

    /**
     * Body of the game thread. Each pass measures the time since the last pass, runs updateDialog
     * and update(), repaints or latches key edges, and pads the pass to at least 75 ms; while
     * paused it only yields. When a screen sets screenState to -1 the loop ends, settings are
     * saved and the MIDlet is destroyed.
     */
    public final void run() {
        int elapsed;
        screenState = STATE_LOGO;
        stateStep = 0;

        long frameStart = System.currentTimeMillis();

        // --- Main game loop ---
        while (screenState != -1) {
            // inputLock is counted in passes of this loop, not in milliseconds.
            if (inputLock > 0) {
                inputLock--;
            }

            // Calculate frame duration
            elapsed = (int) (System.currentTimeMillis() - frameStart);
            // elapsed covers the whole previous pass, sleep included, so update() gets wall time:
            // at least about 75 ms per pass.
            frameStart = System.currentTimeMillis();

            if (!paused) {
                needsRepaint = false;

                updateDialog();

                // Обновить состояние игры / меню
                update(elapsed);
                // Screens request drawing through needsRepaint. serviceRepaints blocks until
                // paint() has run, and paint() computes the key edges for this pass itself.
                if (needsRepaint) {
                    needsRepaint = false;
                    repaint();
                    serviceRepaints();
                } else synchronized (this) {
                    // Без перерисовки состояние клавиш обновляется здесь, а не в paint(). Key
                    // events arrive on the event thread, so this holds the canvas as they do.
                    pressedKeys = (~prevKeyState) & keyState;
                    // Same edge computation as in paint(): a bit is pressed when set now but not
                    // before, and released when set before but not now. For example, prevKeyState
                    // 0x02 and keyState 0x80 give pressed 0x80 and released 0x02.
                    releasedKeys = prevKeyState & (~keyState);
                    prevKeyState = keyState;

                    // a key released before it was handled clears the key state
                    if (pendingKeys != 0) {
                        // A key released before any frame saw it was kept in keyState for this one
                        // pass; clearing it now ends the press so it is not read as held.
                        keyState = 0;
                    }
                    pendingKeys = 0;
                }

                Thread.yield();

                // Кадр не короче 75 мс
                try {
                    // Pads the pass: one that took 20 ms sleeps 55 ms, and one that took 75 ms or
                    // more only yields.
                    int frameTime = (int) (System.currentTimeMillis() - frameStart);
                    if (frameTime < 75) {
                        Thread.sleep(75 - frameTime);
                    } else {
                        Thread.yield();
                    }
                } catch (Exception e) {
                }

            } else {
                Thread.yield();
            }
        }

        // Сохранить параметры и выйти из приложения
        saveSettings();
        Thread.yield();
        // Last call of the thread; saveSettings just before it stores music, language and
        // progress.
        GMidlet.instance.destroyApp(true);
    }


    /**
     * Wrap text at specified pixel width using font's char widths.
     */
    private static String[] wrapText(String text, int maxWidth, Font f) {
        // Splits text into lines that fit maxWidth pixels in font f, except where closing
        // punctuation may overhang. Every '\n' starts a new line, an over-wide line breaks at its
        // last space, and a word with no space before it is cut at the overflowing character.
        // maxWidth must be at least as wide as 'W', or the capacity estimate divides by zero.
        if (text == null) {
            return null;
        }

        // -- a reasonable first estimate to avoid line array reallocation later
        Vector l = new Vector((text.length() / (maxWidth / f.charWidth('W'))), 10);

        char[] txt = text.toCharArray();
        int start = 0;
        int width = 0;
        int wordBreak = 0;
        int i = 0;
        int wBrk = 0;
        // Ширины символов
        byte[] chWidth = new byte[txt.length];
        // Width cache of 256 pages of 256 entries, indexed by the char's high and low byte and
        // allocated on first use. A zero entry means not measured yet, so each distinct char is
        // measured once, except one of zero width, which is measured each time it appears.
        byte[][] lut = new byte[256][];

        // Таблица ширин символов
        for (i = 0; i < txt.length; i++) {
            char ch = txt[i];
            // A char is 16 bits: the high byte picks the page, the low byte the entry.
            int lutPage = ch >> 8;
            int lutJ = ch & 0xff;
            byte[] page = lut[lutPage];

            if (page == null) {
                lut[lutPage] = page = new byte[256];
            }
            if (page[lutJ] == 0) {
                page[lutJ] = (byte) f.charWidth(ch);
            }
            chWidth[i] = page[lutJ];
        }

        i = 0; // char index
        while (i < txt.length) {
            char c = txt[i];
            // A newline closes the current line, even an empty one, so blank lines in the text
            // stay as empty strings.
            if (c == '\n') {
                // -- Новый абзац
                l.addElement(new String(txt, start, i - start));
                start = ++i;
                wordBreak = i;
                width = 0;
            } else {
                // wordBreak keeps the index of the last space in the current line; it equals start
                // while the line has none.
                if (c == ' ') {
                    wordBreak = i;
                }
                width += chWidth[i];

                // Overflow. With 6-pixel chars and maxWidth 30 on "ab cdef", width reaches 30 at
                // 'd' (index 4). The space at index 2 gives the line "ab", start moves to 3, and
                // width is recounted over indexes 3 to 4 as 12.
                if (width >= maxWidth) {
                    if (wordBreak != start) // break between words
                    {
                        l.addElement(new String(txt, start, wordBreak - start));
                        start = ++wordBreak;
                    } else // break in word
                    {
                        // The line has no space, so the word itself is cut. The tests below let a
                        // closing punctuation mark that is not the last char stay on this line
                        // past the limit. Width is not reset, so the next char triggers the cut
                        // right after the mark.
                        wBrk = 0;
                        if (i + 1 < txt.length) {
                            if (txt[i] == '.') {
                                wBrk = 1;
                            }
                            if (txt[i] == ',') {
                                wBrk = 1;
                            }
                            if (txt[i] == '!') {
                                wBrk = 1;
                            }
                            if (txt[i] == '?') {
                                wBrk = 1;
                            }
                            if (txt[i] == ')') {
                                wBrk = 1;
                            }
                            if (txt[i] == ';') {
                                wBrk = 1;
                            }
                            if (txt[i] == ':') {
                                wBrk = 1;
                            }
                            // знак препинания не переносится на новую строку
                            if (wBrk == 1) {
                                i++;
                                continue;
                            }
                        }
                        // Cuts before the overflowing char, which starts the next line; wordBreak
                        // is set to start so the new line counts as having no space yet.
                        l.addElement(new String(txt, start, i - start));
                        wordBreak = start = i;
                    }
                    width = 0;
                    // Recounts the new line's width from start through i, so the carried-over
                    // chars are counted before scanning resumes at i + 1.
                    for (int j = start; j <= i; j++) {
                        width += chWidth[j];
                    }
                    i++;
                } else {
                    i++;
                }
            }
        }

        // добавить последнюю строку, если что-то осталось
        if (start < text.length()) {
            // Adds the text after the last break, if any. Text ending in '\n' adds nothing here,
            // because start already equals its length.
            l.addElement(new String(txt, start, txt.length - start));
        }

        // Преобразование результатов в массив строк
        String[] a = new String[l.size()];
        for (i = 0; i < a.length; i++) {
            a[i] = (String) l.elementAt(i);
        }
        l.removeAllElements();
        return a;
    }

    /**
     * Same line breaking as wrapText, but widths come from TextLabel.charWidth at the given scale
     * instead of a Font; setMessage calls it with scale 1.
     */
    public static String[] wrapTextScaled(String text, int maxWidth, int scale) {
        if (text == null) {
            return null;
        }

        // -- a reasonable first estimate to avoid line array reallocation later
        Vector l = new Vector((text.length() / (maxWidth / TextLabel.charWidth('0', scale))), 10);

        char[] txt = text.toCharArray();
        int start = 0;
        int width = 0;
        int wordBreak = 0;
        int i = 0;
        int wBrk = 0;
        // Ширины символов
        byte[] chWidth = new byte[txt.length];
        byte[][] lut = new byte[256][];
        // Таблица ширин символов
        for (i = 0; i < txt.length; i++) {
            char ch = txt[i];
            int lutPage = ch >> 8;
            int lutJ = ch & 0xff;
            byte[] page = lut[lutPage];

            if (page == null) {
                lut[lutPage] = page = new byte[256];
            }
            // As in wrapText, zero marks an unmeasured char in the lazily built page table.
            if (page[lutJ] == 0) {
                page[lutJ] = (byte) TextLabel.charWidth(ch, scale);
            }
            chWidth[i] = page[lutJ];
        }

        i = 0; // char index
        while (i < txt.length) {
            char c = txt[i];
            if (c == '\n') {
                // -- Новый абзац
                l.addElement(new String(txt, start, i - start));
                start = ++i;
                wordBreak = i;
                width = 0;
            } else {
                if (c == ' ') {
                    wordBreak = i;
                }
                width += chWidth[i];

                // Overflow handling matches wrapText: break at the last space, else cut the word,
                // letting closing punctuation overhang.
                if (width >= maxWidth) {
                    if (wordBreak != start) // break between words
                    {
                        l.addElement(new String(txt, start, wordBreak - start));
                        start = ++wordBreak;
                    } else // break in word
                    {
                        wBrk = 0;
                        if (i + 1 < txt.length) {
                            if (txt[i] == '.') {
                                wBrk = 1;
                            }
                            if (txt[i] == ',') {
                                wBrk = 1;
                            }
                            if (txt[i] == '!') {
                                wBrk = 1;
                            }
                            if (txt[i] == '?') {
                                wBrk = 1;
                            }
                            if (txt[i] == ')') {
                                wBrk = 1;
                            }
                            if (txt[i] == ';') {
                                wBrk = 1;
                            }
                            if (txt[i] == ':') {
                                wBrk = 1;
                            }
                            // знак препинания не переносится на новую строку
                            if (wBrk == 1) {
                                i++;
                                continue;
                            }
                        }
                        l.addElement(new String(txt, start, i - start));
                        wordBreak = start = i;
                    }
                    width = 0;
                    for (int j = start; j <= i; j++) {
                        width += chWidth[j];
                    }
                    i++;
                } else {
                    i++;
                }
            }
        }

        // добавить последнюю строку, если что-то осталось
        if (start < text.length()) {
            l.addElement(new String(txt, start, txt.length - start));
        }

        // Преобразование результатов в массив строк
        String[] a = new String[l.size()];
        for (i = 0; i < a.length; i++) {
            a[i] = (String) l.elementAt(i);
        }
        l.removeAllElements();
        return a;
    }

    /**
     * Runs on the event thread, including when run() calls serviceRepaints. It first turns
     * keyState into this frame's pressed and released edges, then draws the screen and the pause
     * dialog unless paused. Finally it ends taps that were released before any frame saw them.
     */
    public final void paint(Graphics canvasGraphics) {
        pressedKeys = (~prevKeyState) & keyState;
        releasedKeys = prevKeyState & (~keyState);
        prevKeyState = keyState;

        if (canvasGraphics != null) {
            // Сброс состояния
            canvasGraphics.setClip(0, 0, 240, 320);
            canvasGraphics.clipRect(0, 0, 240, 320);

            if (!paused) {
                drawScreen(canvasGraphics);
                drawDialog(canvasGraphics);
            }
        }

        // a key released before it was handled clears the key state
        if (pendingKeys != 0) {
            keyState = 0;
        }
        pendingKeys = 0;
    }

    /**
     * Reads record 1 of store "lant3" into the static settings through readState, creating the
     * store if it is missing. An empty store sets savedLevel to -2, which the levels screen treats
     * like no save. In both cases saveSettings then writes the current values back, so the store
     * holds a record from then on. Exceptions are only printed.
     */
    private static final void loadSettings() {
        System.out.println("loadParams");
        try {
            RecordStore r;

            if ((r = RecordStore.openRecordStore("lant3", true)) != null && r.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(r.getRecord(1)));
                // getRecord returns a copy of the bytes, so the store can be closed before
                // parsing.
                r.closeRecordStore();
                readState(in);
                in.close();
            } else {
                System.out.println(" empty RecordStore");
                savedLevel = -2;
                r.closeRecordStore();
            }
            // Сохранить (создаёт запись, если её не было)
            saveSettings();
        } catch (Exception e) {
            System.out.println("E:loadParams" + e.getMessage());
        }
    }

    /**
     * Serializes the settings with writeState and replaces the whole record store with one record.
     * Deleting the store first leaves the reopened store empty, so addRecord runs and the record
     * gets ID 1, the one loadSettings reads.
     */
    public static final void saveSettings() {
        final ByteArrayOutputStream saveStream = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(saveStream);

        try {
            writeState(out);

            byte[] buffer = saveStream.toByteArray();
            out.close();

            try {
                // Fails when the store does not exist yet; that case is ignored.
                RecordStore.deleteRecordStore("lant3");
            } catch (Exception e) {
            }

            RecordStore rs;
            if ((rs = RecordStore.openRecordStore("lant3", true)) != null) {
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, buffer, 0, buffer.length);
                } else {
                    rs.addRecord(buffer, 0, buffer.length);
                }
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("E:saveParams" + e.getMessage());
        }
    }

    // Загрузить ресурс с нулевого смещения. Возвращает, удалось ли его прочитать.
    private static boolean tryLoadResource(byte[] buffer, String path) {
        // Any non-negative byte count counts as loaded, including 0.
        int size = readResource(buffer, path, 0);
        if (size >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Загрузить ресурс в байтовый массив, пропустив заданное число байт.
     * Возвращает -1, если не удалось
     */
    public static int readResource(byte[] buffer, String path, int skip) {
        // Reads resource "/" + path into buffer from index 0, after skipping skip bytes. Returns
        // the byte count, or -1 on any exception. A missing resource also gives -1, since
        // getResourceAsStream then returns null and the first use throws.
        try {
            InputStream in = path.getClass().getResourceAsStream("/" + path);
            // skip may pass fewer bytes than asked, so it loops until the whole offset is passed.
            while (skip > 0) {
                skip -= in.skip(skip);
            }
            int len = 0;
            int count = 0;
            while ((count = in.read(buffer, len, buffer.length - len)) > 0 && count < buffer.length) {
                len += count;
            }
            in.close();
            return len;
        } catch (Exception e) {
            return -1;
        }
    }

    // Загрузить изображение из файла ресурсов
    // -- Возвращает null, если не удалось
    public static final Image loadImage(int offset, int length, int file) {
        // Returns an image decoded from length bytes at offset in resource file "d" + file. Only
        // one file is cached: asking for another drops the buffer and reads the new file in full,
        // sized by resourceSizes, so alternating between files rereads each one. Decode errors
        // give null.
        Runtime runtime = Runtime.getRuntime();
        if (loadedImageIndex != file) {
            imageBuffer = null;
            imageBuffer = new byte[resourceSizes[file]];
            tryLoadResource(imageBuffer, "d" + file);
            loadedImageIndex = file;
        }
        try {
            System.out.println("file" + ":" + file + " " + "loadImage2: " + offset + "|" + length + "MEM+FREE:" + runtime.freeMemory());
            return Image.createImage(imageBuffer, offset, length);
        } catch (Exception e) {
            System.out.println("E " + "loadImage2: " + offset + "|" + length + e);
            return null;
        }
    }

    /**
     * Возвращает стандартную высоту строки для текстовых полей
     */
    public static int getRowHeight() {
        return rowHeight;
    }

    /**
     * Sets defaults before any stored record is read: ten level times and no saved game (-1). The
     * default string table "lng" is loaded here, and a failure only prints its trace.
     */
    private static void init() {
        playTimes = new int[10];
        savedLevel = -1;
        savedTime = 0;

        // Загрузить строки пользовательского интерфейса
        try {
            StringTable.load("lng");
        } catch (java.lang.Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Поставить игру на паузу, если она идёт.
     */
    private static void pauseGame() {
        // Called from pause(); only a running game session is told to exit, and menus need
        // nothing.
        if (screenState == STATE_GAME && gameScreen != null) {
            gameScreen.requestExit();
        }
    }

    /**
     * Загрузить изображения меню.
     */
    private static void loadMenuImages() {
        System.out.println("==loadImgMenu==");
        // The four menu images are consecutive slices of file d1: 0+679 = 679, 679+344 = 1023,
        // 1023+219 = 1242 and 1242+150 = 1392, where exitScreen starts the backdrop slice.
        cursorImage = loadImage(0, 679, 1);
        softKeyImage = loadImage(679, 344, 1);
        if (softKeyImage == null) {
            System.out.println("==loadImgMenu == null !!!");
        }
        borderImage = loadImage(1023, 219, 1);
        // The arrow image is loaded once and kept for later calls.
        if (arrowImage == null) {
            arrowImage = loadImage(1242, 150, 1);
        }
    }

    /**
     * Update screen and handle transitions based on current state.
     *
     * @param deltaT delta time (ms)
     */
    private final void update(int deltaT) {
        // Handles the current screenState. The game screen gets the key edges and frame time and
        // always repaints; other screens repaint only when they set needsRepaint.
        needsRepaint = false;

        if (screenState == STATE_GAME) {
            gameScreen.handleInput(pressedKeys, keyState, releasedKeys, deltaT);
            needsRepaint = true;
            return;
        }

        // Если диалог виден, обрабатывать только его
        if (dialogShown) {
            // 5 или FIRE
            if ((pressedKeys & 0x1080) != 0) {
                // While the dialog is up, only key 5 or FIRE (mask 0x1080) closes it, and nothing
                // else on the screen updates.
                dialogShown = false;
                resume();
                for (int i = 0; i < 50; i++) {
                    Thread.yield();
                }
                Music.play(0);
            }
            return;
        }

        switch (screenState) {
            case STATE_LOGO: {
                // First pass: loads the logo slice from file d0 and starts a 1000 ms timer.
                if (splashImage == null) {
                    splashImage = loadImage(0, 603, 0);
                    // Время показа логотипа в миллисекундах
                    splashTimer = 1000;
                    needsRepaint = true;
                    return;
                }

                splashTimer -= deltaT;

                // Both must hold: more than three counted passes and an expired timer. If one long
                // pass uses up the whole 1000 ms, the logo still stays up for a few more passes.
                if (++tickCounter > 3 && splashTimer <= 0) {
                    setState(STATE_BANNER);
                    return;
                }
                break;
            }
            case STATE_BANNER: {
                // Time advances by real frame time while the banner image exists, and otherwise by
                // a fixed 75 ms per pass.
                if (splashImage != null) {
                    animTimer += deltaT;
                } else {
                    animTimer += 75;
                }
                // After 3000 ms the prompt blinks, driven by tickCounter, and the first pressed
                // key moves on.
                if (animTimer > 3000) {
                    // После задержки мигает надпись, любая клавиша открывает меню
                    needsRepaint = true;
                    tickCounter++;

                    if (pressedKeys == 0 && !checkDismiss()) {
                        break;
                    }
                    // Leaving the banner frees its large image and calls System.gc() before
                    // loading the menu images, so the two are not held at once. stateStep 0 makes
                    // the menu build its entries on its first update.
                    transitioning = true;
                    splashImage = null;
                    System.gc();
                    loadMenuImages();
                    screenState = STATE_MENU;
                    stateStep = 0;
                    setSoftKeys(StringTable.strings[4], null);
                    needsRepaint = true;
                    return;
                }
                break;
            }
            case STATE_MENU: {
                updateMainMenu(deltaT);
                return;
            }
            case STATE_LEVELS: {
                // With a saved game (savedLevel 0 or more), the list holds the two entries set by
                // setState: index 0 continues the save and index 1 starts over.
                if (savedLevel > -1) {
                    // Есть сохранённая игра: продолжить или начать заново
                    animTimer += deltaT;
                    // Moves the cursor animation to the next of four frames every 120 ms; the
                    // remainder carries, so 130 ms leaves 10 toward the next frame.
                    if (animTimer > 120) {
                        animTimer %= 120;
                        animFrame = ((animFrame + 1) & 3);
                        needsRepaint = true;
                    }

                    moveEntrySelection();

                    // 5, FIRE или левая софт-клавиша
                    if ((pressedKeys & 0x1090) == 0 && (!checkConfirm() || transitioning)) {
                        // No confirming key (5, FIRE or the forward soft key, mask 0x1090) this
                        // pass, so only the back key is checked.
                        finishIfDone();
                        return;
                    }
                    // Continue: the stored level and time go into the session, reusing an existing
                    // session if there is one.
                    if (selectedIndex == 0) {
                        needsRepaint = true;

                        Music.stop();
                        if (gameScreen != null) {
                            // An existing session is reused by setting its static level and time
                            // and calling resetState. Otherwise a new session is created.
                            GameSession.levelIndex = savedLevel;
                            GameSession.elapsedMillis = savedTime;
                            gameScreen.resetState();
                        } else {
                            gameScreen = new GameSession(savedLevel);
                        }
                        screenState = STATE_GAME;
                        stateStep = 0;
                        return;
                    }
                    // Start over: the list is rebuilt from GameSession.highestLevel, one entry per
                    // open level.
                    if (selectedIndex == 1) {
                        // The save is dropped in memory only; setState rebuilds the list from
                        // highestLevel.
                        savedLevel = -1;
                        savedState = null;
                        setState(STATE_LEVELS);
                        return;
                    }
                    break;
                }
                animTimer += deltaT;
                if (animTimer > 120) {
                    animTimer %= 120;
                    animFrame = ((animFrame + 1) & 3);
                    needsRepaint = true;
                }

                moveEntrySelection();

                if ((pressedKeys & 0x1090) == 0 && (!checkConfirm() || transitioning)) {
                    if (finishIfDone()) {
                        return;
                    }
                    break;
                }
                needsRepaint = true;

                Music.stop();
                // The list index is the level index, since entry i is labelled with number i + 1.
                if (gameScreen != null) {
                    GameSession.levelIndex = selectedIndex;
                    gameScreen.resetState();
                } else {
                    gameScreen = new GameSession(selectedIndex);
                }
                screenState = STATE_GAME;
                stateStep = 0;
                return;
            }
            case STATE_RECORDS: {
                // Paged mode: up and down jump a whole page of the records table.
                scrollSelection(true);
                if (finishIfDone()) {
                    return;
                }
                break;
            }
            case STATE_INFO: {
                scrollList(textLines, linesPerPage);
                if (finishIfDone()) {
                    return;
                }
                break;
            }
            case STATE_ABOUT: {
                scrollList(textLines, linesPerPage);
                if (finishIfDone()) {
                    return;
                }
                break;
            }
            case STATE_OPTIONS: {
                animTimer += deltaT;
                if (animTimer > 120) {
                    animTimer %= 120;
                    animFrame = ((animFrame + 1) & 3);
                    needsRepaint = true;
                }

                scrollSelection(false);

                // The options page holds one row, the music switch, so confirming on row 0 toggles
                // it. String 11 or 12 labels the new state, and the choice is saved at once.
                if (((pressedKeys & 0x1090) != 0 || (checkConfirm() && !transitioning)) && selectedIndex == 0) {
                    // Переключить музыку и сохранить настройки
                    int musicLabel;
                    if (Music.isOn()) {
                        Music.disable();
                        musicLabel = 12;
                    } else {
                        Music.enable();
                        Music.play(0);
                        musicLabel = 11;
                    }

                    saveSettings();

                    // Обновить надпись настройки
                    optionGroups[0][0] = new TextLabel(StringTable.strings[musicLabel], 1);
                    needsRepaint = true;
                }
                if (finishIfDone()) {
                    return;
                }
                break;
            }
            case STATE_CONFIRM: {
                // Back returns to the menu before forward is checked, so one pass never handles
                // both.
                if (finishIfDone()) {
                    return;
                }
                // Левая софт-клавиша подтверждает выход
                if ((pressedKeys & 0x10) == 0 && !checkConfirm()) {
                    break;
                }
                // -1 stops the loop in run(), which then saves settings and destroys the MIDlet.
                Music.stop();
                screenState = -1;
                break;
            }
            case STATE_LANGUAGE: {
                animTimer += deltaT;
                if (animTimer > 120) {
                    animTimer %= 120;
                    animFrame = ((animFrame + 1) & 3);
                    needsRepaint = true;
                }

                scrollSelection(false);
                if ((pressedKeys & 0x1090) != 0 || (checkConfirm() && !transitioning)) {
                    // Загрузить выбранный язык и вернуться к настройкам
                    try {
                        // A failed load keeps the previous string table, but languageIndex is
                        // still updated and saved.
                        languageIndex = selectedIndex;
                        StringTable.load("lng" + languageIndex);
                    } catch (IOException e) {
                    }

                    saveSettings();
                    // Rebuilds the main menu labels from the new table, then opens the options
                    // screen in the new language.
                    buildMainMenu();
                    stateStep = 0;
                    setState(STATE_OPTIONS);
                }
                // Back from this screen goes to options rather than the main menu: finishIfDone
                // has switched to the menu, and setState then replaces it.
                if (finishIfDone()) {
                    setState(STATE_OPTIONS);
                    return;
                }
                break;
            }
            case STATE_EXTRA: {
                updateMessage();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Prepares the data a screen draws, then sets screenState, resets stateStep to 0 and requests
     * a repaint. The main menu and the game are entered by direct assignment in exitScreen and
     * update instead.
     */
    private static void setState(int state) {
        switch (state) {
            case STATE_BANNER: {
                splashImage = null;
                // The banner slice starts at 603 in file d0, right after the logo's 603 bytes, so
                // the cached file is reused.
                splashImage = loadImage(603, 41039, 0);
                dialogLabel = new TextLabel(StringTable.strings[0], 1);
                needsRepaint = true;
                new Banner();
                // Settings are read after the banner object is created and before Music.init, then
                // menu music plays.
                loadSettings();
                Music.init();
                Music.play(0);
                break;
            }
            case STATE_LEVELS: {
                textScroll = 0;
                menuLabels = null;
                // A saved game offers only two entries: string 84 at index 0, which continues, and
                // string 83 at index 1, which starts over.
                if (savedLevel > -1) {
                    menuLabels = new String[2];
                    menuLabels[0] = StringTable.strings[84];
                    menuLabels[1] = StringTable.strings[83];
                } else {
                    // Список открытых уровней
                    menuLabels = new String[GameSession.highestLevel + 1];
                    // One entry per open level: highestLevel 2 gives three entries, string 6
                    // followed by 1, 2 and 3.
                    for (int i = 0; i < GameSession.highestLevel + 1; i++) {
                        menuLabels[i] = StringTable.strings[6] + " " + (i + 1);
                    }
                }

                setMenuEntries(menuLabels, 0);
                setSoftKeys(StringTable.strings[4],
                        StringTable.strings[5]);
                break;
            }
            case STATE_RECORDS: {
                setSoftKeys(null, StringTable.strings[5]);
                textScroll = 0;
                menuLabels = null;
                menuValues = null;
                // Rows are the ten level times plus one total row at the end.
                menuLabels = new String[playTimes.length + 1];
                menuValues = new String[playTimes.length + 1];
                // A zero time shows as "--:--". Times are in seconds, so 75 becomes "01:15", and
                // the total includes hours, so 3725 becomes "01:02:05".
                int total = 0;
                for (int i = 0; i < playTimes.length; i++) {
                    total += playTimes[i];
                    if (playTimes[i] != 0) {
                        menuLabels[i] = formatTime(playTimes[i], false);
                    } else {
                        menuLabels[i] = "--:--";
                    }
                    menuValues[i] = StringTable.strings[6] + " " + (i + 1);
                }
                // Последняя строка — общее время
                menuLabels[playTimes.length] = formatTime(total, true);
                menuValues[playTimes.length] = StringTable.strings[8];
                String[][] options = new String[2][];
                options[0] = menuValues;
                options[1] = menuLabels;
                int[] columnX = new int[2];
                // Level names are left-aligned at x 26 and times right-aligned at x 213.
                columnX[0] = 26;
                columnX[1] = 213;
                int[] anchors = new int[2];
                anchors[0] = Graphics.LEFT;
                anchors[1] = Graphics.RIGHT;
                setOptions(options, columnX, anchors, 0);
                break;
            }
            case STATE_INFO: {
                textScroll = 0;
                menuLabels = null;

                setMessage(null, StringTable.strings[27]);

                setSoftKeys(null,
                        StringTable.strings[5]);
                break;
            }
            case STATE_ABOUT: {
                textScroll = 0;
                menuLabels = null;
                menuLabels = wrapText(StringTable.strings[71] + "\n"
                                + StringTable.strings[29] + " " + GMidlet.version + "\n"
                                + StringTable.strings[1]
                        , 204, font);

                setMessage(null, StringTable.strings[71] + "\n"
                        + StringTable.strings[29] + " " + GMidlet.version + "\n"
                        + StringTable.strings[1]);
                setSoftKeys(null,
                        StringTable.strings[5]);

                break;
            }

            case STATE_OPTIONS: {
                // The options list has one centred row whose label, string 11 or 12, shows whether
                // music is on.
                int labelIndex = Music.isOn() ? 11 : 12;
                String[][] options = new String[1][];
                options[0] = new String[1];
                options[0][0] = StringTable.strings[labelIndex];
                int[] columnX = new int[1];
                columnX[0] = 120;
                int[] anchors = new int[1];
                anchors[0] = Graphics.HCENTER;
                setOptions(options, columnX, anchors, 0);

                dialogLabel = new TextLabel(StringTable.strings[76], 0);

                setSoftKeys(StringTable.strings[9],
                        StringTable.strings[5]);
                break;

            }
            case STATE_CONFIRM: {
                // The exit question is wrapped into textLines; the left soft key (forward)
                // confirms and the right one (back) returns.
                setMessage(null, StringTable.strings[30]);
                setSoftKeys(StringTable.strings[2],
                        StringTable.strings[3]);
                break;
            }
            case STATE_LANGUAGE: {
                String[][] options = new String[1][];
                // Copies the fixed names, so language index i maps to string table "lng" + i.
                options[0] = new String[languageNames.length];
                for (int i = 0; i < languageNames.length; i++) {
                    options[0][i] = languageNames[i];
                }
                int[] columnX = new int[1];
                columnX[0] = 120;
                int[] anchors = new int[1];
                anchors[0] = Graphics.HCENTER;
                setOptions(options, columnX, anchors, 0);
                break;
            }
            default:
                break;
        }

        // screenState changes only after the screen's data is in place.
        screenState = state;
        stateStep = 0;
        needsRepaint = true;
    }

    /**
     * Back out if the user presses the back key.
     */
    static boolean finishIfDone() {
        // True when the back key (0x20) was pressed this pass and the screen has switched to the
        // main menu.
        return exitScreen(false);
    }

    /**
     * Return to the main menu.
     *
     * @param forceExit force exit without checking for a key press
     */
    private static boolean exitScreen(boolean forceExit) {
        // Without a back press nothing happens unless forceExit is set, as updateMessage does when
        // the extra action did not run.
        if (!forceExit && (pressedKeys & 0x20) == 0) {
            if (!checkCancel() || transitioning) {
                return false;
            }
        }

        transitioning = true;

        // stateStep tells the menu whether to rebuild. The levels screen replaced menuEntries with
        // its own list, so it leaves 0 and updateMainMenu rebuilds the menu. The other screens
        // left the menu entries in place and get a nonzero step, so those entries are reused.
        switch (screenState) {
            case STATE_LEVELS:
                stateStep = 0;
                break;
            case STATE_RECORDS:
                stateStep = 1;
                break;
            case STATE_INFO:
                stateStep = 2;
                break;
            case STATE_ABOUT:
                stateStep = 3;
                break;
            case STATE_OPTIONS:
                stateStep = 4;
                break;
            case STATE_CONFIRM:
                stateStep = 5;
                break;
            case STATE_GAME:
                break;
            default:
                stateStep = 0;
                break;
        }

        // Clears textLines and the title, restores the menu soft key and restarts menu music.
        screenState = STATE_MENU;
        clearTextLines();
        setSoftKeys(StringTable.strings[4], null);
        needsRepaint = true;
        Music.play(0);
        // A save requested by the game session is stored now, on the way back to the menu.
        if (GameSession.saveRequested) saveProgress();
        // Another asset set replaced the backdrop, so set 0's is reloaded from file d1.
        if (GameSession.assetSet != 0) {
            // When the session switched to another asset set, the default backdrop is reloaded
            // from its slice in file d1.
            Banner.backdrop = loadImage(1392, 7654, 1);
        }
        return true;
    }

    /**
     * Copies the session's level, time and sprite state into the saved-game fields and writes them
     * to the record store.
     */
    private static void saveProgress() {
        System.out.println("saving");
        savedLevel = GameSession.levelIndex;
        savedTime = GameSession.elapsedMillis;
        savedState = Sprite.saveState();
        saveSettings();
    }

    /**
     * Drives the extra screen in two steps: step 0 stops music and runs the extra action once, and
     * step 1 shows the result text until back is pressed.
     */
    private static void updateMessage() {
        switch (stateStep) {
            case 0: {
                actionDone = false;
                Music.stop();
                GMidlet.instance.startExtra();
                // If startExtra left actionDone false, a forced exit returns to the menu at once.
                if (!actionDone) {
                    exitScreen(true);
                    return;
                }

                setMessage(null, StringTable.strings[108]);
                setSoftKeys(null, StringTable.strings[5]);

                stateStep++;
                needsRepaint = true;
                return;
            }
            case 1: {
                // linesPerPage is the page step, so each key press turns a whole page.
                scrollList(textLines, linesPerPage);
                finishIfDone();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Text page for the extra screen, drawn from y 23 down to two rows above the bottom.
     */
    private final void drawPanel(Graphics g) {
        drawGame(g, 7);
        drawTextLines(g, 120, 23, 320 - 2 * getRowHeight(), Graphics.HCENTER);
    }

    /**
     * Build and populate the main menu entries.
     */
    private void buildMainMenu() {
        // Fills menuItems with six labels, or seven when the extra entry is enabled; that entry
        // takes index 1 and pushes the rest down. updateMainMenu maps indexes with the same shift.
        int exCount = GMidlet.extraMenuEnabled ? 7 : 6;
        if (menuItems == null) {
            // The array is allocated once, so its length must not change later. extraMenuEnabled
            // must keep the same value after the first build.
            menuItems = new String[exCount];
        }
        int i = 0;
        menuItems[i++] = StringTable.strings[72];
        if (GMidlet.extraMenuEnabled) {
            menuItems[i++] = StringTable.strings[107];
        }
        menuItems[i++] = StringTable.strings[73];
        menuItems[i++] = StringTable.strings[74];
        menuItems[i++] = StringTable.strings[75];
        menuItems[i++] = StringTable.strings[76];
        menuItems[i] = StringTable.strings[77];

        setMenuEntries(menuItems, 0);
    }

    /**
     * Main menu logic. The entries are built on the first pass after each entry with stateStep 0.
     * After that, up and down move the cursor, and a confirming key opens the screen for the
     * selected index.
     */
    private final void updateMainMenu(int deltaT) {
        // Пункты меню строятся при первом входе
        if (stateStep == 0) {
            buildMainMenu();
            stateStep++;
        }

        // Анимация курсора
        animTimer += deltaT;
        if (animTimer > 120) {
            animTimer %= 120;
            animFrame = ((animFrame + 1) & 3);
            needsRepaint = true;
        }

        moveEntrySelection();

        // respond to player input and transition to the selected mode
        if ((pressedKeys & 0x1090) == 0) {
            if (!checkConfirm() || transitioning) {
                return;
            }
        }
        // The index is read before setState, because setState for the levels, records, options and
        // language screens resets selectedIndex.
        final int id = selectedIndex;
        // The title is cleared first; each branch sets it again after setState, and the extra
        // screen gets none.
        dialogLabel = null;

        // Two tables for the two menu layouts: with the extra entry at index 1, every later entry
        // is one index higher.
        if (GMidlet.extraMenuEnabled) {
            switch (id) {
                case 0: {
                    setState(STATE_LEVELS);
                    dialogLabel = new TextLabel(StringTable.strings[72], 0);
                    break;
                }
                case 1: {
                    setState(STATE_EXTRA);
                    break;
                }
                case 2: {
                    setState(STATE_RECORDS);
                    dialogLabel = new TextLabel(StringTable.strings[73], 0);
                    break;
                }
                case 3: {
                    setState(STATE_INFO);
                    dialogLabel = new TextLabel(StringTable.strings[74], 0);
                    break;
                }
                case 4: {
                    setState(STATE_ABOUT);
                    dialogLabel = new TextLabel(StringTable.strings[75], 0);
                    break;
                }
                case 5: {
                    setState(STATE_OPTIONS);
                    dialogLabel = new TextLabel(StringTable.strings[76], 0);
                    break;
                }
                case 6: {
                    setState(STATE_CONFIRM);
                    dialogLabel = new TextLabel(StringTable.strings[77], 0);
                    break;
                }
                default:
                    break;
            }
        } else {
            switch (id) {
                case 0: {
                    setState(STATE_LEVELS);
                    dialogLabel = new TextLabel(StringTable.strings[72], 0);
                    break;
                }
                case 1: {
                    setState(STATE_RECORDS);
                    dialogLabel = new TextLabel(StringTable.strings[73], 0);
                    break;
                }
                case 2: {
                    setState(STATE_INFO);
                    dialogLabel = new TextLabel(StringTable.strings[74], 0);
                    break;
                }
                case 3: {
                    setState(STATE_ABOUT);
                    dialogLabel = new TextLabel(StringTable.strings[75], 0);
                    break;
                }
                case 4: {
                    setState(STATE_OPTIONS);
                    dialogLabel = new TextLabel(StringTable.strings[76], 0);
                    break;
                }
                case 5: {
                    setState(STATE_CONFIRM);
                    dialogLabel = new TextLabel(StringTable.strings[77], 0);
                    break;
                }
                default:
                    break;
            }
        }
        needsRepaint = true;
    }

    /**
     * Draw main menu.
     */
    private final void drawMenuOverlay(Graphics g) {
        // Nothing is drawn until updateMainMenu has built the entries and moved stateStep off 0.
        if (stateStep == 0) {
            return;
        }

        drawGame(g, -1);

        // рисовать пункты меню внутри экрана
        drawEntries(g, 0, 320 - 2 * getRowHeight() + 2);
    }

    private static void drawEntries(Graphics g, int topY, int bottomY) {
        drawEntryList(g, topY, bottomY);
    }

    /**
     * Draws as many menuEntries as fit between topY and bottomY, centred vertically, with the
     * selected entry kept near the middle of the window. It also draws the animated cursor and the
     * scroll arrows.
     */
    private static void drawEntryList(Graphics g, int topY, int bottomY) {
        if (menuEntries == null) {
            return;
        }
        // Размер пункта меню (текст + отступ)
        itemStep = menuEntries[0].getLineHeight() + itemGap;

        // Rows that fit, with itemGap after every row but the last: a 100-pixel area with itemStep
        // 20 and itemGap 5 gives (100 + 5) / 20 = 5.
        int itemsFit = (bottomY - topY + itemGap) / itemStep;
        if (itemsFit > menuEntries.length) {
            itemsFit = menuEntries.length;
        }

        // Centres the block: 5 rows of step 20, less one gap, take 95 pixels, so in a 100-pixel
        // area the first row starts 2 pixels down.
        int y = topY + ((bottomY - topY) - (itemStep * itemsFit - itemGap)) / 2;
        // Первый видимый пункт: выбранный держится в середине
        int a = Math.max(0, selectedIndex - (itemsFit / 2)),
                b = a + itemsFit;
        // Near the end the window is pinned so the last entry sits at the bottom. With 10 entries,
        // 5 that fit and selection 8, a = 6 and b = 11, so a becomes 5 and entries 5 to 9 show.
        if (b >= menuEntries.length) {
            a = menuEntries.length - itemsFit;
        }
        for (int i = 0; i < itemsFit; i++) {
            menuEntries[i + a].draw(g, 120, y, Graphics.HCENTER | Graphics.TOP);
            // Нарисовать курсор у выбранной строки
            if (i + a == selectedIndex && cursorImage != null) {
                // The cursor sits 15 pixels left of the centred label, with its top 7 pixels above
                // the label's middle.
                int dx = 120 - menuEntries[i + a].getWidth() / 2 - 15,
                        dy = menuEntries[i + a].getLineHeight() / 2 - 7;
                // The cursor image is a strip of 15-pixel frames. Clipping to 15 pixels and
                // shifting left by animFrame * 15 shows frame 0 to 3.
                g.setClip(dx, y + dy, 15, cursorImage.getHeight());
                g.drawImage(cursorImage, dx - animFrame * 15, y + dy, Graphics.TOP | Graphics.LEFT);
            }
            y += itemStep;
        }
        // Up arrow when entries are hidden above the window, down arrow when some are hidden below
        // it.
        drawScrollArrows(g, a > 0, a >= 0 && a < menuEntries.length - itemsFit, 0);
    }

    /**
     * Создать текстовые метки для экрана выбора параметров.
     * options — колонки строк, columnX — координата x каждой колонки,
     * anchors — привязка текста каждой колонки.
     */
    private static void setOptions(String[][] options, int[] columnX, int[] anchors, int select) {
        // Очистить предыдущие опции
        if (optionGroups != null) {
            for (int i = 0; i < optionGroups.length; i++) {
                for (int j = 0; j < optionGroups[i].length; j++) {
                    optionGroups[i][j] = null;
                }
                optionGroups[i] = null;
            }
            optionGroups = null;
        }

        // One scale-1 TextLabel per string, with options[i] as column i. drawOptionGrid reads each
        // row from every column, so every column needs at least as many entries as column 0.
        optionGroups = new TextLabel[options.length][];
        for (int i = 0; i < optionGroups.length; i++) {
            optionGroups[i] = new TextLabel[options[i].length];
            for (int j = 0; j < optionGroups[i].length; j++) {
                optionGroups[i][j] = new TextLabel(options[i][j], 1);
            }
        }

        // The arrays are copied, so later changes to the caller's arrays do not affect drawing.
        optionAlign = new int[columnX.length];
        System.arraycopy(columnX, 0, optionAlign, 0, columnX.length);
        optionMargins = new int[anchors.length];
        System.arraycopy(anchors, 0, optionMargins, 0, anchors.length);
        // Each new option list starts with row select selected; every caller here passes 0.
        selectedIndex = select;
    }

    /**
     * Moves the option selection on up (or '2') and down (or '8'), wrapping in single-step mode.
     * In paged mode a selection at 0 moves to pageSize / 2, the middle of the first page, so the
     * centred window starts at the top.
     */
    private static void scrollSelection(boolean paged) {
        if (optionGroups == null || optionGroups[0] == null) {
            return;
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        if (selectedIndex >= optionGroups[0].length) {
            selectedIndex = 0;
        }
        if (selectedIndex <= 0 && paged) {
            selectedIndex = pageSize / 2;
        }
        // вверх или 2
        if ((pressedKeys & 0x201) != 0) {
            // Up wins when both directions are pressed in one pass.
            moveSelectionPrev(paged);
            return;
        }
        // вниз или 8
        if ((pressedKeys & 0x8002) != 0) {
            moveSelectionNext(paged);
        }
    }

    /**
     * Paged down stops at the last row: with 11 rows and pageSize 9, selection 4 goes to 13 and
     * then to 10.
     */
    private static void moveSelectionNext(boolean paged) {
        if (paged) {
            selectedIndex += pageSize;
            if (selectedIndex > optionGroups[0].length - 1) {
                selectedIndex = optionGroups[0].length - 1;
            }
        } else {
            selectedIndex++;
            if (selectedIndex > optionGroups[0].length - 1) {
                selectedIndex = 0;
            }
        }
        needsRepaint = true;
    }

    /**
     * Paged up below 0 returns to pageSize / 2 (capped at the row count), the selection that shows
     * the first page: with pageSize 9, selection 1 goes to -8 and then to 4. Single steps wrap to
     * the last row.
     */
    private static void moveSelectionPrev(boolean paged) {
        if (paged) {
            selectedIndex -= pageSize;
            if (selectedIndex < 0) {
                selectedIndex = Math.min(pageSize / 2, optionGroups[0].length);
            }
        } else {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = optionGroups[0].length - 1;
            }
        }
        needsRepaint = true;
    }

    /**
     * Draw a scrollable list of options and their current values.
     *
     * @param g
     * @param topY                  top Y of the list area
     * @param bottomY               bottom Y of the list area
     * @param padding               unused
     * @param withSelectionOffset   true to draw the cursor at the selected option
     */
    private static void drawOptions(Graphics g, int topY, int bottomY, int padding, boolean withSelectionOffset) {
        // Draws the shared option columns with itemGap between rows and no row image; padding is
        // not passed on.
        drawOptionGrid(g, optionGroups, optionAlign, optionMargins, topY, bottomY, itemGap, null, withSelectionOffset);
    }

    /**
     * Draw scrollable options list.
     *
     * @param g                     graphics surface handle
     * @param tl                    2D array of TextLabels to be drawn, one array per column
     * @param columnX               x position of each column
     * @param anchors               text anchor of each column
     * @param topY                  top Y of the list area
     * @param bottomY               bottom Y of the list area
     * @param padding               space between rows
     * @param headerImage           optional image drawn behind each row
     * @param withSelectionOffset   true to draw the cursor at the selected option
     */
    private static void drawOptionGrid(Graphics g,
                                       TextLabel[][] tl, int[] columnX, int[] anchors,
                                       int topY, int bottomY, int padding, Image headerImage,
                                       boolean withSelectionOffset) {
        // Draws rows of the column labels tl between topY and bottomY, centred and windowed around
        // selectedIndex the same way as drawEntryList, and stores the area used in menuTop and
        // menuBottom. The row height comes from headerImage when one is given, else from the first
        // label.
        if (tl == null) {
            return;
        }

        int textHeight;
        if (headerImage != null) {
            textHeight = headerImage.getHeight();
        } else {
            textHeight = tl[0][0].getLineHeight();
        }
        itemStep = textHeight + padding;

        int itemsFit = (bottomY - topY + padding) / itemStep;
        // pageSize is the unclamped count of rows that fit, so paging in scrollSelection moves by
        // a full screen even when the list is shorter.
        pageSize = itemsFit;
        if (itemsFit > tl[0].length) {
            itemsFit = tl[0].length;
        }

        int y = topY + ((bottomY - topY) - (itemStep * itemsFit - padding)) / 2;
        // Выбранный элемент держится в середине, у краёв список прижимается
        int a = Math.max(0, selectedIndex - (itemsFit / 2)), b = a + itemsFit;
        if (b >= tl[0].length) {
            a = tl[0].length - itemsFit;
        }

        menuTop = y;
        menuBottom = y + (itemStep * itemsFit);

        g.setClip(0, 0, 240, 320);

        for (int i = 0; i < itemsFit; i++) {
            if (headerImage != null) {
                g.drawImage(headerImage,
                        120, y
                                - ((textHeight - tl[0][i + a].getLineHeight())
                                / 2),
                        Graphics.HCENTER | Graphics.TOP);
            }

            for (int j = 0; j < tl.length; j++) {
                tl[j][i + a].draw(g, columnX[j], y, anchors[j] | Graphics.TOP);
            }

            if (withSelectionOffset && i + a == selectedIndex) {
                // The cursor goes 15 pixels left of the selected label's left edge: a centred
                // column subtracts half the label width, and a right-aligned one subtracts the
                // whole width.
                int dx = columnX[0] - 15;

                if ((anchors[0] & Graphics.HCENTER) != 0) {
                    dx -= tl[0][i + a].getWidth() / 2;
                } else if ((anchors[0] & Graphics.RIGHT) != 0) {
                    dx -= tl[0][i + a].getWidth();
                }

                if (cursorImage != null) {
                    int dy = menuEntries[i + a].getLineHeight() / 2
                            - cursorImage.getHeight();

                    // Same strip clipping as the menu cursor: a 15-pixel window over frame
                    // animFrame.
                    g.setClip(dx, y + dy, 15, cursorImage.getHeight());
                    g.drawImage(cursorImage, dx - animFrame * 15, y + dy, Graphics.TOP | Graphics.LEFT);
                }
            }

            y += itemStep;
        }

        // The down arrow shows while the window start is below the row count minus a full page.
        drawScrollArrows(g, a > 0, a < optionGroups[0].length - pageSize, 0);
    }

    /**
     * Draw arrow icons at the bottom center that denote that the current page
     * can be scrolled up, down or both.
     *
     * @param g
     * @param canScrollUp   true to draw the up-arrow/double arrow
     * @param canScrollDown true to draw the down-arrow/double arrow
     * @param yoff          additional Y-offset to the arrow icon
     */
    private static void drawScrollArrows(Graphics g, boolean canScrollUp,
                                         boolean canScrollDown, int yoff) {
        // Draws scroll arrows centred above the soft-key row, shifted right by half the dialog
        // icon's width when one is set. When both directions apply the whole arrowImage is drawn;
        // otherwise only its top half is drawn for up or its bottom half for down.
        g.setClip(0, 0, 240, 320);
        if ((canScrollUp || canScrollDown) && arrowImage != null) {
            // Смещение на половину ширины значка диалога
            final int iconOffset = (dialogIcon != null ? dialogIcon.getWidth() >> 1 : 0);
            final int arrowHalfHeight = arrowImage.getHeight() / 2, arrowWidth = arrowImage.getWidth();
            // Arrow top: the arrow's height, one text row and one pixel above the bottom edge,
            // less yoff.
            final int cursorY = 320 - arrowImage.getHeight() - getRowHeight() - 1 - yoff;

            // двойная стрелка, если можно листать в обе стороны, иначе её половина
            if (canScrollUp && canScrollDown) {
                g.drawImage(arrowImage, 120 + iconOffset, cursorY,
                        Graphics.HCENTER | Graphics.TOP);
            } else {
                // A single arrow uses a half-height clip starting a quarter of the arrow height
                // down, so it sits centred where the double arrow would. With height 20 the clip
                // spans cursorY + 5 to cursorY + 15. For down the image is drawn 10 pixels higher,
                // so its bottom half falls inside the clip.
                g.setClip(120 + iconOffset - arrowWidth / 2,
                        cursorY + arrowHalfHeight / 2,
                        arrowWidth, arrowHalfHeight);
                g.drawImage(arrowImage, 120 + iconOffset - arrowWidth / 2, cursorY - (canScrollDown ? arrowHalfHeight : 0) + arrowHalfHeight / 2, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 240, 320);
            }
        }
    }

    /**
     * Draws the current screen. The game screen paints itself with the soft keys on top; every
     * other screen has its own draw method, and the pause box is drawn over it when dialogShown is
     * set.
     */
    private final void drawScreen(Graphics canvasGraphics) {
        if (canvasGraphics == null) {
            return;
        }

        if (screenState == STATE_GAME) {
            gameScreen.paint(canvasGraphics);
            drawSoftKeys(canvasGraphics);
            return;
        }

        switch (screenState) {
            case STATE_LOGO: {
                canvasGraphics.setColor(0xffffff);
                canvasGraphics.fillRect(0, 0, 240, 320);
                if (splashImage != null) {
                    canvasGraphics.drawImage(splashImage,
                            120, 160,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            }
            case STATE_BANNER: {
                if (splashImage != null) {
                    canvasGraphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                // Мигающая надпись внизу экрана
                if (animTimer > 3000 && ((tickCounter % 10) < 5)) {
                    // Prompt bar: a dark strip two line heights tall that starts 2.5 line heights
                    // above the bottom, with the prompt label half a line below its top.
                    canvasGraphics.setColor(0x55);
                    canvasGraphics.fillRect(0, 320 - (TextLabel.lineHeightOf(1) * 5 / 2),
                            240, TextLabel.lineHeightOf(1) * 2);
                    dialogLabel.draw(canvasGraphics, 120, 320 - (2 * TextLabel.lineHeightOf(1)), Graphics.HCENTER | Graphics.TOP);
                }
                break;
            }
            case STATE_MENU: {
                drawMenuOverlay(canvasGraphics);
                break;
            }
            case STATE_LEVELS: {
                drawListScreen(canvasGraphics);
                break;
            }
            case STATE_RECORDS: {
                drawSelectList(canvasGraphics);
                break;
            }
            case STATE_INFO: {
                drawInfoScreen(canvasGraphics);
                break;
            }
            case STATE_ABOUT: {
                drawMenuList(canvasGraphics);
                break;
            }
            case STATE_OPTIONS: {
                drawOptionScreen(canvasGraphics);
                break;
            }
            case STATE_CONFIRM: {
                drawConfirm(canvasGraphics);
                break;
            }
            case STATE_LANGUAGE: {
                drawLanguageScreen(canvasGraphics);
                break;
            }
            case STATE_EXTRA: {
                drawPanel(canvasGraphics);
                break;
            }
            default:
                break;
        }

        // диалог паузы поверх экрана
        if (dialogShown) {
            // Pause box with shadowed text: the first string ends at y 160 in yellow, and the
            // second starts at y 162.
            canvasGraphics.setColor(0xffffff);
            final int dialogHeight = fontHeight * 2 + 16;
            canvasGraphics.fillRoundRect(4, 140, 232, dialogHeight, 8, 8);
            canvasGraphics.setColor(0x1f82);
            canvasGraphics.drawRoundRect(4, 140, 232, dialogHeight, 8, 8);

            drawColorText(canvasGraphics,
                    StringTable.strings[17],
                    120, 160,
                    Graphics.HCENTER | Graphics.BOTTOM, 0xfcd305);
            drawColorText(canvasGraphics, StringTable.strings[0],
                    120, 162,
                    Graphics.HCENTER | Graphics.TOP, 0x1f82);
        }
    }

    /**
     * Set the texts of the left and right soft keys.
     */
    public static void setSoftKeys(String left, String right) {
        // Replaces both soft-key labels, with null hiding that side; the old labels are cleared
        // before they are dropped.
        if (leftSoftLabel != null) {
            leftSoftLabel.clear();
        }
        leftSoftLabel = null;
        if (rightSoftLabel != null) {
            rightSoftLabel.clear();
        }
        rightSoftLabel = null;

        leftSoftText = left;
        rightSoftText = right;

        if (leftSoftText != null) {
            leftSoftLabel = new TextLabel(leftSoftText, 1);
        }
        if (rightSoftText != null) {
            rightSoftLabel = new TextLabel(rightSoftText, 1);
        }
        needsRepaint = true;
    }

    // Фон, рамка, заголовок экрана и надписи софт-клавиш
    private void drawGame(Graphics g, int screen) {
        // Common frame for menu screens: backdrop, border, the screen title when screen is not -1,
        // and the soft keys. The main menu passes -1, so it shows no title.
        Banner.drawBackdrop(g);

        drawBorder(g);

        if (screen > -1 && dialogLabel != null) {
            dialogLabel.draw(g, 120, 2, Graphics.HCENTER | Graphics.TOP);
        }

        drawSoftKeys(g);

        g.setClip(0, 0, 240, 320);
    }

    /**
     * borderImage serves as a 12-pixel-wide, 32-pixel-tall edge tile, and the corner pieces are
     * taken from below that tile.
     */
    private static void drawBorder(Graphics g) {
        // Левая и правая стороны рамки
        for (int i = 2; i < 318; i += 32) {
            // Left and right edges at x 10 and 218, tiled every 32 pixels from y 2; the second
            // clip stops the tiles at y 318.
            g.setClip(10, i, 12, 32);
            g.clipRect(0, 0, 240, 318);
            g.drawImage(borderImage, 10, i, Graphics.TOP | Graphics.LEFT);
            g.setClip(218, i, 12, 32);
            g.clipRect(0, 0, 240, 318);
            g.drawImage(borderImage, 218, i, Graphics.TOP | Graphics.LEFT);
        }
        // Верхняя и нижняя стороны (повёрнутый фрагмент)
        for (int i = 2; i < 238; i += 32) {
            // Top and bottom edges at y 10 and 298 use the same tile turned to 32 by 12, clipped
            // to x below 238.
            g.setClip(i, 10, 32, 12);
            g.clipRect(0, 0, 238, 320);
            // The mirrored and rotated 12x32 tile is 32x12, for the top and bottom edges.
            g.drawRegion(borderImage, 0, 0, 12, 32,
                    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270, i, 10, Graphics.TOP | Graphics.LEFT);
            g.setClip(i, 298, 32, 12);
            g.clipRect(0, 0, 238, 320);
            g.drawRegion(borderImage, 0, 0, 12, 32,
                    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270, i, 298, Graphics.TOP | Graphics.LEFT);
        }
        // Углы
        g.setClip(10, 11, 12, 11);
        // Corners: drawing the image 21 pixels above the screen while clipping from y 11 shows
        // image rows from 32 on, since 11 - (-21) = 32; the bottom corners do the same with 299 -
        // 267 = 32.
        g.drawImage(borderImage, 10, -21, Graphics.TOP | Graphics.LEFT);
        g.setClip(218, 11, 12, 11);
        g.drawImage(borderImage, 218, -21, Graphics.TOP | Graphics.LEFT);
        g.setClip(10, 299, 12, 11);
        g.drawImage(borderImage, 10, 267, Graphics.TOP | Graphics.LEFT);
        g.setClip(218, 299, 12, 11);
        g.drawImage(borderImage, 218, 267, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
    }

    private final void drawListScreen(Graphics g) {
        drawGame(g, 3);
        g.setClip(0, 0, 240, 320);
        // The list starts below the title line when one is set.
        int a = 23;
        if (dialogLabel != null) {
            a = 23 + dialogLabel.getLineHeight();
        }
        drawEntries(g, a, 320 - 2 * getRowHeight() + 2);
    }

    private final void drawSelectList(Graphics g) {
        drawSelectGrid(g);
    }

    /**
     * Records table, drawn between the title and one row above the bottom, with no cursor.
     */
    private void drawSelectGrid(Graphics g) {
        drawGame(g, 4);
        menuTop = 23;
        if (dialogLabel != null) {
            menuTop += dialogLabel.getLineHeight();
        }
        menuBottom = 320 - getRowHeight();

        drawOptions(g, menuTop, menuBottom, charWidth, false);
    }

    private void drawInfoScreen(Graphics g) {
        drawGame(g, 6);
        drawTextLines(g, 120, 23 + dialogLabel.getLineHeight(), 320 - 2 * getRowHeight(), Graphics.HCENTER);
    }

    /**
     * Draw a page of text lines starting at textScroll.
     */
    public static void drawTextLines(Graphics g, int x, int topY, int bottomY, int anchor) {
        // Draws the page of textLines starting at textScroll, centred vertically between topY and
        // bottomY. The first draw after setMessage fixes linesPerPage, and scrollList uses it as
        // its page step.
        if (textLines != null && textLines[0] != null) {
            int step = textLines[0].getLineHeight() + spacing;
            // Lines that fit with spacing between them: a 250-pixel area with step 20 and spacing
            // 3 gives (250 + 3) / 20 = 12.
            if (linesPerPage == 0) {
                linesPerPage = (bottomY - topY + spacing) / step;
            }
            // '>>' binds after the additions, so the whole leftover is halved: (250 - 240 + 3) >>
            // 1 = 6 pixels down.
            int y = topY + (bottomY - topY - linesPerPage * step + spacing >> 1);
            if (textLines.length < linesPerPage) {
                // A short text is centred on the page: 4 lines out of 12 move down (12 - 4) * 20 /
                // 2 = 80 pixels.
                y += (linesPerPage - textLines.length) * step / 2;
            }
            int line = textScroll;
            int count = 0;
            for (; line < textLines.length && count < linesPerPage; line++, count++) {
                if (textLines[line] != null) {
                    // '&' binds before '|', so only the horizontal bits of anchor (mask 0xd:
                    // HCENTER, LEFT, RIGHT) are kept and TOP is forced; this is how drawConfirm's
                    // VCENTER is dropped.
                    textLines[line].draw(g, x, y, Graphics.TOP | 0xd & anchor);
                }
                y += step;
            }
            drawScrollArrows(g, textScroll > 0, textScroll + linesPerPage < textLines.length, 0);
            return;
        }
    }

    /**
     * Draw a page of text lines with a top margin.
     */
    public static void drawTextLinesPadded(Graphics g, int x, int topY, int bottomY, int anchor) {
        // Same paging as drawTextLines, but the page starts margin below topY, and margin is kept
        // free at both ends when counting lines.
        if (textLines != null && textLines[0] != null) {
            int step = textLines[0].getLineHeight() + spacing;
            if (linesPerPage == 0) {
                linesPerPage = (bottomY - topY + spacing - 2 * margin) / step;
            }
            int y = topY + margin;
            if (textLines.length < linesPerPage) {
                y += (linesPerPage - textLines.length) * step / 2;
            }
            int line = textScroll;
            int count = 0;
            for (; line < textLines.length && count < linesPerPage; line++, count++) {
                if (textLines[line] != null) {
                    textLines[line].draw(g, x, y, Graphics.TOP | 0xd & anchor);
                }
                y += step;
            }
            drawScrollArrows(g, textScroll > 0, textScroll + linesPerPage < textLines.length, 0);
            return;
        }
    }

    // Время в секундах как "мм:сс" или "чч:мм:сс"
    static String formatTime(int seconds, boolean withHours) {
        // Formats whole seconds with two digits per field. withHours gives hh:mm:ss; without it
        // minutes do not wrap at 60, so 3725 seconds gives "62:05" without hours and "01:02:05"
        // with them.
        String result = "";
        if (withHours) {
            int sec = seconds % 60;
            int hours = seconds / 3600;
            int min = seconds % 3600 / 60;
            result = result + hours / 10 + hours % 10 + ":" + min / 10 + min % 10 + ":" + sec / 10 + sec % 10;
        } else {
            int sec = seconds % 60;
            int min = seconds / 60;
            result = result + min / 10 + min % 10 + ":" + sec / 10 + sec % 10;
        }
        return result;
    }

    /**
     * About page: text from below the title down to two rows above the bottom.
     */
    private final void drawMenuList(Graphics g) {
        drawGame(g, 7);
        drawTextLines(g, 120, 23 + dialogLabel.getLineHeight(), 320 - 2 * getRowHeight(), Graphics.HCENTER);
    }

    /**
     * Options list from below the title down to two rows above the bottom, with the cursor.
     */
    private void drawOptionScreen(Graphics g) {
        drawGame(g, 8);
        menuTop = 23;
        if (dialogLabel != null) {
            menuTop += dialogLabel.getLineHeight();
        }
        menuBottom = 320 - 2 * getRowHeight();
        drawOptions(g, menuTop, menuBottom, charWidth, true);
    }

    /**
     * The language list is drawn the same way as the options list.
     */
    private void drawLanguageScreen(Graphics g) {
        drawGame(g, 8);
        menuTop = 23;
        if (dialogLabel != null) {
            menuTop += dialogLabel.getLineHeight();
        }
        menuBottom = 320 - 2 * getRowHeight();
        drawOptions(g, menuTop, menuBottom, charWidth, true);
    }

    private void drawConfirm(Graphics g) {
        drawGame(g, 9);
        // The exit question uses the area down to one row above the bottom; drawTextLines drops
        // the VCENTER in the anchor.
        drawTextLines(g, 120, 23, 320 - getRowHeight(), Graphics.HCENTER | Graphics.VCENTER);
    }

    // Надписи софт-клавиш внизу экрана
    private static void drawSoftKeys(Graphics g) {
        // Draws the soft-key labels in the bottom corners over softKeyImage, mirrored for the
        // right side. A label narrower than the backing is centred on it, and a wider one is
        // aligned to the screen edge. Without the image, the fixed offsets 34 and 6 are used.
        int labelOfs;
        int bottomOfs;
        if (softKeyImage != null) {
            labelOfs = softKeyImage.getWidth() / 2;
            // Half of (backing height - line height) lifts the label to the backing's vertical
            // middle.
            bottomOfs = (softKeyImage.getHeight() - TextLabel.lineHeightOf(1)) / 2;
        } else {
            labelOfs = 34;
            bottomOfs = 6;
        }
        g.setClip(0, 0, 240, 320);
        g.setFont(font);
        if (leftSoftText != null && leftSoftLabel != null) {
            if (softKeyImage != null) {
                g.drawImage(softKeyImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                if (softKeyImage.getWidth() > leftSoftLabel.getWidth()) {
                    leftSoftLabel.draw(g, labelOfs, 320 - bottomOfs, Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    leftSoftLabel.draw(g, 0, 320 - bottomOfs, Graphics.BOTTOM | Graphics.LEFT);
                }
            } else {
                leftSoftLabel.draw(g, labelOfs, 320 - bottomOfs, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (rightSoftText != null && rightSoftLabel != null) {
            // Подложка правой клавиши — зеркальная копия левой
            if (softKeyImage != null) {
                // The left backing appears mirrored in the right corner.
                g.drawRegion(softKeyImage, 0, 0, softKeyImage.getWidth(), softKeyImage.getHeight(),
                        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
            }
            if (softKeyImage != null) {
                if (softKeyImage.getWidth() > rightSoftLabel.getWidth()) {
                    rightSoftLabel.draw(g, 240 - labelOfs, 320 - bottomOfs, Graphics.HCENTER | Graphics.BOTTOM);
                    return;
                }
                rightSoftLabel.draw(g, 240, 320 - bottomOfs, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            }
            rightSoftLabel.draw(g, 240, 320 - bottomOfs, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // Белый текст с тенью
    static final void drawShadowText(Graphics g, String text, int x, int y, int anchor) {
        // The shadow is drawn twice, one pixel to the right and one pixel right and down, before
        // the white text.
        g.setFont(font);
        g.setColor(0x124309);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(0xffffff);
        g.drawString(text, x, y, anchor);
    }

    // Цветной текст с тенью
    private static void drawColorText(Graphics g, String text, int x, int y, int anchor, int color) {
        // Same shadow as drawShadowText, with a chosen text colour.
        g.setFont(font);
        g.setColor(0x124309);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Reads fields in exactly the order writeState writes them, so any change must be made in
     * both. A record in another layout does not parse as expected, and loadSettings only prints
     * the exception.
     */
    private static void readState(DataInputStream in) throws IOException {
        if (in.readBoolean()) {
            Music.enable();
        } else {
            Music.disable();
        }
        savedLevel = in.readInt();
        savedTime = in.readLong();
        int length;
        // A zero length leaves savedState as it was.
        if ((length = in.readInt()) > 0) {
            savedState = null;
            savedState = new byte[length];
            in.readFully(savedState);
        }
        Progress.value = in.readInt();
        GameSession.highestLevel = in.readInt();
        // playTimes must have the length it had when written: ten entries from init.
        for (int i = 0; i < playTimes.length; i++) {
            playTimes[i] = in.readInt();
        }
        profileText = in.readUTF();
        profileName = in.readUTF();
        languageIndex = in.readInt();
        Scores.read(in);
    }

    /**
     * Layout: music flag, saved level (int), saved time (long), length-prefixed saved state,
     * Progress.value, highest level, one int per level time, profile text and name as UTF,
     * language index, then the Scores data.
     */
    private static void writeState(DataOutputStream out) throws IOException {
        out.writeBoolean(Music.isOn());
        out.writeInt(savedLevel);
        out.writeLong(savedTime);
        // A null or empty state is written as length 0.
        if (savedState != null && savedState.length > 0) {
            out.writeInt(savedState.length);
            out.write(savedState);
        } else {
            out.writeInt(0);
        }
        out.writeInt(Progress.value);
        out.writeInt(GameSession.highestLevel);
        for (int i = 0; i < playTimes.length; i++) {
            out.writeInt(playTimes[i]);
        }
        out.writeUTF(profileText);
        out.writeUTF(profileName);
        out.writeInt(languageIndex);
        Scores.write(out);
    }

    static boolean checkConfirm() {
        return false;
    }

    static boolean checkCancel() {
        return false;
    }

    private static boolean checkDismiss() {
        return false;
    }

    /**
     * Set up a new list of menu entries.
     */
    private static void setMenuEntries(String[] labels, int offset) {
        // Replaces the entry list with scale-0 labels and puts the selection at offset.
        if (menuEntries != null) {
            for (int i = 0; i < menuEntries.length; i++) {
                menuEntries[i] = null;
            }
            menuEntries = null;
        }

        // создать текстовую метку для каждой записи
        menuEntries = new TextLabel[labels.length];
        for (int i = 0; i < menuEntries.length; i++) {
            menuEntries[i] = new TextLabel(labels[i], 0);
        }

        selectedIndex = offset;
    }

    private static void clearTextLines() {
        // Also drops the screen title, so callers set a title after this.
        dialogLabel = null;

        if (textLines != null) {
            for (int i = 0; i < textLines.length; i++) {
                textLines[i] = null;
            }
            textLines = null;
        }
    }

    /**
     * Wraps text to the content width (240 minus four '0' widths, less the dialog icon's width
     * when one is set) and makes one scale-1 label per line, with an optional title. Resetting
     * linesPerPage makes the next draw recompute the page size.
     */
    public static void setMessage(String title, String text) {
        clearTextLines();

        if (title != null) {
            dialogLabel = new TextLabel(title, 0);
        }
        // переносить текст и создавать метки для каждой строки
        String[] lines = wrapTextScaled(text, contentWidth - (dialogIcon != null ? dialogIcon.getWidth() : 0), 1);
        textLines = new TextLabel[lines.length];

        for (int i = 0; i < textLines.length; i++) {
            textLines[i] = new TextLabel(lines[i], 1);
        }
        textScroll = 0;
        linesPerPage = 0;
    }

    /**
     * Handle key events affecting menu selection.
     * Updates selectedIndex and marks need for repaint.
     */
    private static void moveEntrySelection() {
        // Moves the menu selection on up/'2' or down/'8', wrapping at both ends; an out-of-range
        // selection is first reset to 0.
        if (menuEntries == null) {
            return;
        }

        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        if (selectedIndex >= menuEntries.length) {
            selectedIndex = 0;
        }

        if ((pressedKeys & 0x201) != 0) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = menuEntries.length - 1;
            }
            needsRepaint = true;
            return;
        }
        if ((pressedKeys & 0x8002) != 0) {
            selectedIndex++;
            if (selectedIndex > menuEntries.length - 1) {
                selectedIndex = 0;
            }
            needsRepaint = true;
        }
    }

    /**
     * Page through a TextLabel array.
     *
     * @param labels TextLabel array
     * @param step   how many lines to jump on a key press
     */
    static void scrollList(TextLabel[] labels, int step) {
        // Turns a page of textLines by step lines on up/'2' or down/'8'. A list that fits on the
        // first page does not scroll, and with step 0, as before the first draw, nothing moves.
        if (labels == null) {
            return;
        }
        if (textScroll == 0 && textScroll + step >= labels.length) {
            return;
        }

        if ((pressedKeys & 0x201) != 0) {
            textScroll -= step;
            if (textScroll < 0) {
                textScroll = 0;
            }
            needsRepaint = true;
            return;
        }
        // Down stops when the next page start would pass the end: 30 lines with step 12 allow
        // starts at 0, 12 and 24.
        if ((pressedKeys & 0x8002) != 0 && textScroll + step < labels.length) {
            textScroll += step;
            needsRepaint = true;
        }
    }
}
