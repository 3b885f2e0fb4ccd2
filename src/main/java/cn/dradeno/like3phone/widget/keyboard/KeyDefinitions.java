/*
 * Creates each keyboard key once, when the class is first used, and shares those instances as
 * public constants. KeyboardLayouts builds its numpad and letter arrays from these fields, and
 * MyKeyboard stores the chosen Key as each key view's tag, so every slot that reuses a constant
 * hands the same object to the KeyListener. Because the fields are shared, anything a Key keeps is
 * seen by every layout and page that places it.
 */
package cn.dradeno.like3phone.widget.keyboard;

import cn.dradeno.like3phone.widget.keyboard.key.BackspaceKey;
import cn.dradeno.like3phone.widget.keyboard.key.CancelKey;
import cn.dradeno.like3phone.widget.keyboard.key.ClearKey;
import cn.dradeno.like3phone.widget.keyboard.key.ColonKey;
import cn.dradeno.like3phone.widget.keyboard.key.ConfirmKey;
import cn.dradeno.like3phone.widget.keyboard.key.DollarKey;
import cn.dradeno.like3phone.widget.keyboard.key.DotKey;
import cn.dradeno.like3phone.widget.keyboard.key.Key;
import cn.dradeno.like3phone.widget.keyboard.key.Key0;
import cn.dradeno.like3phone.widget.keyboard.key.Key1;
import cn.dradeno.like3phone.widget.keyboard.key.Key2;
import cn.dradeno.like3phone.widget.keyboard.key.Key3;
import cn.dradeno.like3phone.widget.keyboard.key.Key4;
import cn.dradeno.like3phone.widget.keyboard.key.Key5;
import cn.dradeno.like3phone.widget.keyboard.key.Key6;
import cn.dradeno.like3phone.widget.keyboard.key.Key7;
import cn.dradeno.like3phone.widget.keyboard.key.Key8;
import cn.dradeno.like3phone.widget.keyboard.key.Key9;
import cn.dradeno.like3phone.widget.keyboard.key.KeyA;
import cn.dradeno.like3phone.widget.keyboard.key.KeyB;
import cn.dradeno.like3phone.widget.keyboard.key.KeyC;
import cn.dradeno.like3phone.widget.keyboard.key.KeyD;
import cn.dradeno.like3phone.widget.keyboard.key.KeyE;
import cn.dradeno.like3phone.widget.keyboard.key.KeyF;
import cn.dradeno.like3phone.widget.keyboard.key.KeyG;
import cn.dradeno.like3phone.widget.keyboard.key.KeyH;
import cn.dradeno.like3phone.widget.keyboard.key.KeyI;
import cn.dradeno.like3phone.widget.keyboard.key.KeyJ;
import cn.dradeno.like3phone.widget.keyboard.key.KeyK;
import cn.dradeno.like3phone.widget.keyboard.key.KeyL;
import cn.dradeno.like3phone.widget.keyboard.key.KeyM;
import cn.dradeno.like3phone.widget.keyboard.key.KeyN;
import cn.dradeno.like3phone.widget.keyboard.key.KeyO;
import cn.dradeno.like3phone.widget.keyboard.key.KeyP;
import cn.dradeno.like3phone.widget.keyboard.key.KeyQ;
import cn.dradeno.like3phone.widget.keyboard.key.KeyR;
import cn.dradeno.like3phone.widget.keyboard.key.KeyS;
import cn.dradeno.like3phone.widget.keyboard.key.KeyT;
import cn.dradeno.like3phone.widget.keyboard.key.KeyU;
import cn.dradeno.like3phone.widget.keyboard.key.KeyV;
import cn.dradeno.like3phone.widget.keyboard.key.KeyW;
import cn.dradeno.like3phone.widget.keyboard.key.KeyX;
import cn.dradeno.like3phone.widget.keyboard.key.KeyY;
import cn.dradeno.like3phone.widget.keyboard.key.KeyZ;
import cn.dradeno.like3phone.widget.keyboard.key.MinusKey;
import cn.dradeno.like3phone.widget.keyboard.key.OneModeKey;
import cn.dradeno.like3phone.widget.keyboard.key.PercentKey;
import cn.dradeno.like3phone.widget.keyboard.key.PlusKey;
import cn.dradeno.like3phone.widget.keyboard.key.SlashKey;
import cn.dradeno.like3phone.widget.keyboard.key.SpaceKey;
import cn.dradeno.like3phone.widget.keyboard.key.StarKey;
import cn.dradeno.like3phone.widget.keyboard.key.UnderscoreKey;
import cn.dradeno.like3phone.widget.keyboard.key.ZeroModeKey;

public final class KeyDefinitions {

    /**
     * Letter keys; the letter page lists them in QWERTY order across three rows of ten, so the
     * alphabetical order of these declarations does not affect the layout.
     */
    public static final Key KEY_A = new KeyA();

    public static final Key KEY_B = new KeyB();

    public static final Key KEY_C = new KeyC();

    public static final Key KEY_D = new KeyD();

    public static final Key KEY_E = new KeyE();

    public static final Key KEY_F = new KeyF();

    public static final Key KEY_G = new KeyG();

    public static final Key KEY_H = new KeyH();

    public static final Key KEY_I = new KeyI();

    public static final Key KEY_J = new KeyJ();

    public static final Key KEY_K = new KeyK();

    public static final Key KEY_L = new KeyL();

    public static final Key KEY_M = new KeyM();

    public static final Key KEY_N = new KeyN();

    public static final Key KEY_O = new KeyO();

    public static final Key KEY_P = new KeyP();

    public static final Key KEY_Q = new KeyQ();

    public static final Key KEY_R = new KeyR();

    public static final Key KEY_S = new KeyS();

    public static final Key KEY_T = new KeyT();

    public static final Key KEY_U = new KeyU();

    public static final Key KEY_V = new KeyV();

    public static final Key KEY_W = new KeyW();

    public static final Key KEY_X = new KeyX();

    public static final Key KEY_Y = new KeyY();

    public static final Key KEY_Z = new KeyZ();

    /**
     * Digit keys, placed on the numpad page as 7 8 9, 4 5 6, 1 2 3, then 0 beside DOT_KEY and
     * BACKSPACE_KEY.
     */
    public static final Key KEY_0 = new Key0();

    public static final Key KEY_1 = new Key1();

    public static final Key KEY_2 = new Key2();

    public static final Key KEY_3 = new Key3();

    public static final Key KEY_4 = new Key4();

    public static final Key KEY_5 = new Key5();

    public static final Key KEY_6 = new Key6();

    public static final Key KEY_7 = new Key7();

    public static final Key KEY_8 = new Key8();

    public static final Key KEY_9 = new Key9();

    public static final Key DOT_KEY = new DotKey();

    /**
     * Used twice on the letter page, in the first and last slot of its bottom row, so both views
     * carry this same instance.
     */
    public static final Key CANCEL_KEY = new CancelKey();

    /**
     * Shared by the numpad's last slot and the end of the letter page's second row.
     */
    public static final Key BACKSPACE_KEY = new BackspaceKey();

    /**
     * Not placed on either page by KeyboardLayouts, like the other keys below that no page lists;
     * such keys can still be passed in the three-key list given to setKeys.
     */
    public static final Key CLEAR_KEY = new ClearKey();

    public static final Key CONFIRM_KEY = new ConfirmKey();

    public static final Key ZERO_MODE_KEY = new ZeroModeKey();

    public static final Key ONE_MODE_KEY = new OneModeKey();

    public static final Key MINUS_KEY = new MinusKey();

    public static final Key SPACE_KEY = new SpaceKey();

    public static final Key COLON_KEY = new ColonKey();

    public static final Key DOLLAR_KEY = new DollarKey();

    public static final Key SLASH_KEY = new SlashKey();

    public static final Key STAR_KEY = new StarKey();

    public static final Key PERCENT_KEY = new PercentKey();

    public static final Key PLUS_KEY = new PlusKey();

    /**
     * The only symbol key besides the dot that a page places, in the ninth slot of the letter
     * page's bottom row.
     */
    public static final Key UNDERSCORE_KEY = new UnderscoreKey();
}
