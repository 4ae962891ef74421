/*
 * Holds the settings for one menu row; OptionWindow.setupItems reads its text, its text color and
 * its height in dp.
 */
package sylario.widget.window;

import sylario.widget.R;

public class OptionWindowItem {
    public int backgroundColor = 0xffeae9e8;
    public int backgroundHoverColor = 0xfff9f9f9;
    public int textColor = 0xff183fd4;

    public String itemText = "powered by optionkit";
    public int itemHeightDP = 52;

    public int defaultView = R.layout.widget_option_window_element;

    public OptionWindowItem(String item) {
        this.itemText = item;
    }
}
