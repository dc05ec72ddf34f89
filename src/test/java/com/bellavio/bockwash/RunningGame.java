package com.bellavio.bockwash;

import java.awt.Component;
import java.io.File;
import java.util.function.Predicate;

import com.bellavio.helpers.ui.awt.SwingTesting;

/** The game started the way main starts it, in this test's JVM, and what its window shows. */
final class RunningGame
{
    final BockWash Game;

    /** Starts the game with a fresh settings folder and both server addresses set, and waits for the main menu. */
    RunningGame(final File home, final String leaderboardsUrl, final String updateUrl) throws Exception
    {
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("bockwash.leaderboardsUrl", leaderboardsUrl);
        System.setProperty("bockwash.updateUrl", updateUrl);
        Game = new BockWash();
        Game.start(new String[0]);
        find(javax.swing.JButton.class, x -> x.getText().equals(text("_Menu_Leaderboards")));
    }

    String text(final String key)
    {
        return Game.Localizer.translate(key);
    }

    /** Waits at most 20 s for a showing component of the type that passes the test. */
    <T extends Component> T find(final Class<T> type, final Predicate<T> test) throws Exception
    {
        return SwingTesting.waitFor(() -> Game.getUI() == null || Game.getUI().Window == null ? null : search(type, test));
    }

    /** Whether a showing component of the type passes the test now. */
    <T extends Component> boolean shows(final Class<T> type, final Predicate<T> test) throws Exception
    {
        return SwingTesting.onEdt(() -> search(type, test)) != null;
    }

    private <T extends Component> T search(final Class<T> type, final Predicate<T> test)
    {
        return SwingTesting.find(Game.getUI().Window.Frame, type, x -> x.isShowing() && test.test(x));
    }
}
