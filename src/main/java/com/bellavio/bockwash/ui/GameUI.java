/*
 * Static factory helpers that create sliders and checkboxes for the options screens with a shared
 * look: transparent, absolutely positioned, and optionally reporting a tooltip text while hovered.
 * Each factory configures its component and then hands it to the common setup, which attaches the
 * hover listener only when a tooltip consumer is given.
 */
package com.bellavio.bockwash.ui;

import com.bellavio.bockwash.MediaLib;
import com.bellavio.helpers.localizer.ILocalizer;
import com.bellavio.helpers.localizer.ITranslator;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JSlider;

public final class GameUI
{
    // Pattern of "do not instantiate".
    private GameUI() { }

	public static JSlider createSlider(ITranslator translator, int x, int y, int w, int h, int min, int max, int value, Consumer<String> onTooltip, String tooltip)
    {
        JSlider slider = new JSlider(min, max, value);
        slider.setSnapToTicks(true);
        // The tooltip key is translated inside the supplier, so it is looked up anew on each hover
        // rather than once at creation.
        setCommonOptions(slider, x, y, w, h, onTooltip, () -> translator.translate(tooltip));

        return slider;
    }

	public static JCheckBox createCheckbox(ILocalizer translator, int x, int y, int w, int h, String text)
    {
        JCheckBox cbx = new JCheckBox(text);
        cbx.addActionListener((e) -> MediaLib.playClick());
        translator.bind(text, cbx::setText);
        cbx.setFont(MediaLib.Fonts.Options);
        setCommonOptions(cbx, x, y, w, h);

        return cbx;
    }

	public static JCheckBox createSettingsCheckbox(ILocalizer translator, int x, int y, int w, int h, String name, Consumer<String> onTooltip)
    {
        JCheckBox cbx = new JCheckBox("");
        cbx.addActionListener((e) -> MediaLib.playClick());
        // Text and tooltip keys derive from the same name; for name Sound they are _Settings_Sound
        // and _Settings_TT_Sound.
        translator.bind("_Settings_" + name, cbx::setText);
        cbx.setFont(MediaLib.Fonts.Options);
        setCommonOptions(cbx, x, y, w, h, onTooltip, () -> translator.translate("_Settings_TT_" + name));

        return cbx;
    }

	private static void setCommonOptions(JComponent component, int x, int y, int w, int h)
    {
        component.setOpaque(false);
        component.setBounds(x, y, w, h);
    }

	private static void setCommonOptions(JComponent component, int x, int y, int w, int h, Consumer<String> onTooltip, Supplier<String> tooltip)
    {
        setCommonOptions(component, x, y, w, h);

        if(onTooltip != null)
        {
            component.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseEntered(MouseEvent e)
                {
                    // Entering sends the current translated text and exiting sends null, so the
                    // consumer holds a text exactly while the pointer is over the component.
                    onTooltip.accept(tooltip.get());
                }

                @Override
                public void mouseExited(MouseEvent e)
                {
                    onTooltip.accept(null);
                }
            });
        }
    }
}
