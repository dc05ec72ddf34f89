/*
 * Keeps two leaderboards per game mode: a local top ten stored in the hidden settings tree, and an
 * online one fetched from and submitted to a score server over HTTP. Local submissions go through
 * LocalLeaderboard, which adds an entry node, sorts the board with PropDBSorter by the mode's
 * ranking rule, trims it to ten and saves; cheated scores never reach it. Online data is fetched
 * into a map keyed by a numeric board ID derived from the game mode, and progress is published
 * through InetStatus, which moves from Invalid to RequestingData and then to NoConnection,
 * ServerError or Done. Uploads pack the entry into one base64 query parameter and turn the
 * server's one-line reply into an UploadResult.
 */
package com.bellavio.bockwash;

import com.bellavio.helpers.FormatException;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.binding.MyObservable;
import com.bellavio.helpers.binding.Observable;
import com.bellavio.helpers.localizer.ILocalizer;
import com.bellavio.helpers.web.MiscWeb;
import com.bellavio.propdb.PropDB;
import com.bellavio.propdb.PropDB.Node;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LeaderboardMgr
{
    /**
     * Invalid is the state before any request; tryRequestData fetches without being forced only
     * while the status is Invalid.
     */
    public enum InternetStatus
    {
        Invalid,
        // RequestingData will be changed to ServerError, NoConnection or Done after the data has been received
        RequestingData,
        ServerError,
        NoConnection,
        Done;
    }

    /**
     * Immutable row shared by both boards; Date holds seconds since the epoch, as written by
     * submitScore and read by makeDate.
     */
    public static final class LBEntry
    {
        public final String Version;
        public final String Name;
        public final int Score;
        public final int SecScore;
        public final long Date;

        private LBEntry(String version, String name, int score, int secScore, long date)
        {
            Version = version;
            Name = name;
            Score = score;
            SecScore = secScore;
            Date = date;
        }
    }

    /**
     * Exactly one outcome is set: either Error is non-null and Index is 0, or Error is null and
     * Index holds the number the server replied with.
     */
    public static class UploadResult
    {
        public final String Error;
        public final int Index;

        /**
         * uploadScoreAsync passes one of "NoConnection", "UploadError" or "ServerError" here.
         */
        public UploadResult(String error)
        {
            Error = error;
            Index = 0;
        }

        public UploadResult(int index)
        {
            Error = null;
            Index = index;
        }
    }

    /**
     * Shared empty array returned for board IDs with no data, so getEntries callers never receive
     * null.
     */
    private static final LBEntry[] NULL_ENTRIES = new LBEntry[0];

    /**
     * The score server's address; the system property bockwash.leaderboardsUrl replaces the
     * built-in one, for example with a stand-in on this machine.
     */
    private static final String LB_URL = System.getProperty("bockwash.leaderboardsUrl", "https://scores.example/bockwash/leaderboards.php");

    private final LocalLeaderboard _localLB;
    private final InternetLeaderboard _inetLB = new InternetLeaderboard();
    private final ILocalizer _localizer;

    /**
     * Taken from _inetLB, which is declared and initialised above this field; swapping the two
     * declarations would read it while still null.
     */
    public final Observable<InternetStatus> InetStatus = _inetLB.inetStatus.Getter;

    LeaderboardMgr(final HiddenSettingsMgr hiddenSettingsMgr, final ILocalizer localizer)
    {
        _localizer = localizer;
        _localLB = new LocalLeaderboard(hiddenSettingsMgr);
    }

    /**
     * Unlike submitScore, cheated scores are still uploaded; the flag only changes the version
     * text that is sent.
     */
    public Task<UploadResult> uploadScoreAsync(GameMode gameMode, String name, int score, int secScore, boolean cheated)
    {
        return _inetLB.uploadScoreAsync(gameMode, name, score, secScore, cheated);
    }

    /**
     * @return The index of the score counting from 0, or -1 if the score did not yield index 0-9 or was cheated.
     */
    public int submitScore(GameMode gameMode, String name, int score, int secScore, boolean cheated)
    {
        if (cheated)
            return -1;

        return _localLB.submitScore(gameMode.Info, name, score, secScore);
    }

    public LBEntry[] getLocalEntries(GameMode.Info gameMode)
    {
        return _localLB.getEntries(gameMode);
    }

    /**
     * Returns an empty array until data has arrived, and also for modes that map to ID -1.
     */
    public LBEntry[] getInetEntries(GameMode.Info gameMode)
    {
        final int id = getInetIDForGameMode(gameMode);
        return _inetLB.getEntries(id);
    }

    /**
     * Requests data only if none has been requested yet, unless forced.
     * An ongoing request is never restarted.
     */
    public void requestInetData(boolean force)
    {
        _inetLB.tryRequestData(force);
    }

    /**
     * Not static because requestData and tryRequestData read the outer InetStatus field.
     */
    private final class InternetLeaderboard
    {
        /**
         * Board ID to entries in the order the server sent them; cleared and refilled by each
         * response that passes the checks in requestData.
         */
        private final Map<Integer, LBEntry[]> lbdata = new HashMap<>();
        private final MyObservable<InternetStatus> inetStatus = new MyObservable<>(null);

        private InternetLeaderboard()
        {
            // Starting at Invalid lets the first tryRequestData call fetch without force.
            inetStatus.set(InternetStatus.Invalid);
        }

        public Task<UploadResult> uploadScoreAsync(GameMode gameMode, String name, int score, int secScore, boolean cheated)
        {
            final int id = getInetIDForGameMode(gameMode.Info);

            final String encodedVersion = cheated ? "dirty cheater" : "1.9.0";
            // The inner string is "version|name|score|secScore|id" with version and name each
            // base64 encoded first, so a '|' inside a name cannot split fields; the whole string
            // is then base64 encoded again for the query.
            final String encodedQuery = Misc.base64encode((Misc.base64encode(encodedVersion.getBytes(StandardCharsets.UTF_8)) + "|" + Misc.base64encode(name.getBytes(StandardCharsets.UTF_8)) + "|" + score + "|" + secScore + "|" + id).getBytes(StandardCharsets.UTF_8));

            // Only the first line of the reply is used, read with a limit argument of 1024.
            return MiscWeb.getFirstLineAsync(LB_URL + "?submit=" + encodedQuery, 1024)
                    .awaitAndTranslate(result ->
                                                       {
                                                           final String line = result.tryGetFirstLine();

                                                           // No line at all is treated as no connection rather
                                                           // than a server fault.
                                                           if (line == null)
                                                               return new UploadResult("NoConnection");

                                                           // "you fail" is the reply that marks a rejected
                                                           // upload.
                                                           if (line.equals("you fail"))
                                                               return new UploadResult("UploadError");

                                                           try
                                                           {
                                                               // Any other reply must be an integer and is returned
                                                               // as the placed index; non-numeric text falls to the
                                                               // catch below.
                                                               return new UploadResult(Integer.parseInt(line));
                                                           }
                                                           catch (NumberFormatException e)
                                                           {
                                                               Log.App.error("Leaderboards server error: " + line);
                                                               return new UploadResult("ServerError");
                                                           }
                                                       });
        }

        public void tryRequestData(boolean force)
        {
            // force lets a caller refresh after Done or after an error.
            if (InetStatus.get() == InternetStatus.Invalid || force)
                requestData();
        }

        private void requestData()
        {
            // Checked even when forced, so two fetches never run side by side.
            if (InetStatus.get() == InternetStatus.RequestingData)
                return; // Don't overwrite ongoing request

            // Set before the async call so the guard above sees it for any call made while
            // waiting.
            inetStatus.set(InternetStatus.RequestingData);

            MiscWeb.getTextAsync(LB_URL + "?showdata=1&version=" + "1.9.0")
                    .await(result ->
                           {
                               final List<String> lines = result.Content.Lines;

                               // Null lines means the fetch itself failed.
                               if (lines == null)
                               {
                                   inetStatus.set(InternetStatus.NoConnection);
                                   return;
                               }

                               // A reply with a single line counts as valid only if that line is
                               // the "// eof" marker; any other lone line is logged as the
                               // server's error text, and an empty reply is an error too.
                               if (lines.isEmpty() || (lines.size() == 1 && !lines.get(0).equals("// eof")))
                               {
                                   Log.App.error("Leaderboards internal failure" + (lines.isEmpty() ? "" : (": " + lines.get(0))));
                                   inetStatus.set(InternetStatus.ServerError);
                                   return;
                               }

                               // Old data is dropped only after the reply passed the checks above,
                               // so a failed refresh keeps the previous boards.
                               lbdata.clear();

                               // -1 means no "--- " header has been seen yet; entry lines before
                               // the first header are ignored.
                               int currentID = -1;
                               final List<LBEntry> list = new ArrayList<>();
                               String[] unpack;

                               for (final String line : lines)
                               {
                                   // Skips comment lines, including the "// eof" marker.
                                   if (line.startsWith("//"))
                                       continue;

                                   // A header "--- <id>" or "--- <id> <text>" opens a new board;
                                   // the entries gathered for the previous board are stored first.
                                   if (line.startsWith("--- "))
                                   {
                                       if (currentID != -1)
                                       {
                                           lbdata.put(currentID, list.toArray(new LBEntry[list.size()]));
                                           list.clear();
                                       }

                                       // The ID ends at the next space, if any
                                       final int idx = line.indexOf(' ', 4);

                                       if (idx == -1)
                                       {
                                           // With no space after the ID, everything after "--- "
                                           // is the ID, so "--- 101" gives 101, as does "--- 101
                                           // coop" in the else branch.
                                           currentID = Misc.getAsInt(line.substring(4));
                                       }
                                       else
                                           currentID = Misc.getAsInt(line.substring(4, idx));
                                   }
                                   else if (currentID != -1)
                                   {
                                       // Entry lines are "version|name|score|secScore|date" with
                                       // version and name base64 encoded; lines with fewer than
                                       // five fields are skipped without logging, and the pipe is
                                       // escaped because split takes a regex.
                                       unpack = line.split("\\|");
                                       if (unpack.length >= 5)
                                       {
                                           try
                                           {
                                               String version;
                                               Charset charset;

                                               version = new String(Misc.base64decode(unpack[0]), StandardCharsets.UTF_8);
                                               // Names from these three versions are decoded as
                                               // ISO-8859-1, all others as UTF-8.
                                               if (version.equals("1.2") || version.equals("1.3") || version.equals("1.3.1"))
                                               {
                                                   charset = StandardCharsets.ISO_8859_1;
                                               }
                                               else
                                               {
                                                   charset = StandardCharsets.UTF_8;
                                               }

                                               final String name = Misc.sanitizeName(new String(Misc.base64decode(unpack[1]), charset));

                                               // Unparseable numbers fall back to 0 and the entry
                                               // is still kept.
                                               final int score = Misc.getAsInt(unpack[2], 0);
                                               final int secScore = Misc.getAsInt(unpack[3], 0);
                                               final long date = Misc.getAsLong(unpack[4], 0L);

                                               list.add(new LBEntry(version, name, score, secScore, date));
                                           }
                                           catch (FormatException e)
                                           {
                                               // A FormatException from the decoding or parsing
                                               // above drops only this entry; the remaining lines
                                               // are still read.
                                               Log.App.errorShort("Faulty Leaderboards data", e);
                                           }
                                       }
                                   }
                               }

                               // The last board has no header after it, so it is stored here.
                               if (currentID != -1)
                               {
                                   lbdata.put(currentID, list.toArray(new LBEntry[list.size()]));
                                   list.clear();
                               }

                               // Done is set only after lbdata has been fully rebuilt.
                               inetStatus.set(InternetStatus.Done);
                           });
        }

        public LBEntry[] getEntries(int id)
        {
            final LBEntry[] entries = lbdata.get(id);
            return entries == null ? NULL_ENTRIES : entries;
        }
    }

    private static class LocalLeaderboard
    {
        private final HiddenSettingsMgr hiddenSettingsMgr;

        LocalLeaderboard(final HiddenSettingsMgr hiddenSettingsMgr)
        {
            this.hiddenSettingsMgr = hiddenSettingsMgr;
        }

        /**
         * Walks from the settings root through "coop" or "sp", the mode's Name, the level's
         * ordinal, an optional "hardcore" and finally "SCORES", calling add at each step, so each
         * mode, level, coop and hardcore combination has its own board.
         */
        private PropDB.Node getScoreNode(final GameMode.Info gameModeInfo)
        {
            PropDB.Node node = hiddenSettingsMgr.getSettingsRoot();

            node = node.add(gameModeInfo.Coop ? "coop" : "sp");
            node = node.add(gameModeInfo.Mode.Name);
            node = node.add(gameModeInfo.Level.ordinal() + "");

            // Hardcore only gets its own board when the mode offers it; otherwise a hardcore run
            // shares the normal board.
            if (gameModeInfo.Hardcore && gameModeInfo.Mode.HardcoreAvailable)
                node = node.add("hardcore");

            node = node.add("SCORES");
            return node;
        }

        /**
         * One LBEntry per child of the SCORES node in stored order, with defaults filling any
         * missing field.
         */
        private LBEntry[] getEntries(final GameMode.Info gameMode)
        {
            final Node nodeScores = getScoreNode(gameMode);

            return MiscLINQ.stream(nodeScores)
                           .map(nodeEntry ->
                                        new LBEntry(nodeEntry.get("version", "?"),
                                                    nodeEntry.get("name", "no name"),
                                                    nodeEntry.get("score", 0),
                                                    nodeEntry.get("secScore", 0),
                                                    nodeEntry.get("date", 0L)))
                           .toArray(LBEntry[]::new);
        }

        private int submitScore(final GameMode.Info gameModeInfo, final String name, final int score, final int secScore)
        {
            final Node node = getScoreNode(gameModeInfo);
            // All entry nodes share the name "_" and are told apart by their position after
            // sorting.
            final Node entry = node.addSameName("_");
            entry.set("version", "1.9.0");
            entry.set("name", name);
            entry.set("score", score);
            entry.set("secScore", secScore);
            // Stored in seconds, the unit makeDate expects.
            entry.set("date", System.currentTimeMillis() / 1000L);
            // Sorting before the trim below keeps the ten best by the mode's rule; modes that map
            // to a null Mode are ordered newest first.
            node.sort(new PropDBSorter(Mode.fromGameMode(gameModeInfo.Mode)));

            // Keep only the best 10 entries and find the new one's position among them
            int index = -1;
            int i = 0;
            for (Iterator<Node> iter = node.iterator();
                 iter.hasNext(); )
            {
                final Node currentNode = iter.next();

                if (i < 10)
                {
                    // Identity comparison finds the new entry; if it sorted below tenth place it
                    // is removed and -1 is returned.
                    if (currentNode == entry)
                        index = i;

                    ++i;
                }
                else
                {
                    // Removal goes through the iterator so the loop can trim while it walks.
                    iter.remove();
                }
            }

            // Saved whether or not the new entry made the top ten.
            hiddenSettingsMgr.save();
            return index;
        }
    }

    /**
     * A negative result puts o1 first. HERDE ranks lower scores first, while SALON and HATSHOT
     * rank higher scores first; equal scores are broken by higher secScore, then by the newer
     * date, and a null mode orders by date alone, newest first.
     */
    private static class PropDBSorter implements Comparator<Node>
    {
        private final Mode mode;

        PropDBSorter(final Mode mode)
        {
            this.mode = mode;
        }

        @Override
        public int compare(final Node o1, final Node o2)
        {
            final int score1 = o1.get("score", 0);
            final int secScore1 = o1.get("secScore", 0);
            final int date1 = o1.get("date", 0);
            final int score2 = o2.get("score", 0);
            final int secScore2 = o2.get("secScore", 0);
            final int date2 = o2.get("date", 0);

            if (mode != null)
            {
                switch (mode)
                {
                    // For example, HERDE scores 40 and 55 give signum(40 - 55) = -1, so 40 is
                    // placed above 55.
                    case HERDE:
                        if (score1 == score2)
                        {
                            if (secScore1 == secScore2)
                                return (int) Math.signum(date2 - date1);

                            return (int) Math.signum(secScore2 - secScore1);
                        }
                        else
                            return (int) Math.signum(score1 - score2);
                    // For example, SALON scores 50 and 80 give signum(80 - 50) = 1, so 80 is
                    // placed above 50.
                    case SALON:
                    case HATSHOT:
                        if (score1 == score2)
                        {
                            if (secScore1 == secScore2)
                                return (int) Math.signum(date2 - date1);

                            return (int) Math.signum(secScore2 - secScore1);
                        }
                        else
                            return (int) Math.signum(score2 - score1);
                }
            }

            return (int) Math.signum(date2 - date1);
        }
    }

    public enum Mode
    {
        HERDE, SALON, HATSHOT;

        /**
         * Any other EMode yields null, which PropDBSorter treats as a date-only order.
         */
        public static Mode fromGameMode(GameMode.EMode mode)
        {
            switch (mode)
            {
                case HERDE:
                    return HERDE;
                case SALON:
                    return SALON;
                case HATSHOT:
                    return HATSHOT;
                default:
                    return null;
            }
        }
    }

    /**
     * Coop boards are offset by 100, while -1 passes through unchanged; coop SALON on MEDIUM
     * hardcore gives 10 + 1 + 3 + 100 = 114.
     */
    public static int getInetIDForGameMode(final GameMode.Info gameMode)
    {
        final int baseIndex = getBaseInetIDForGameMode(gameMode);
        return baseIndex == -1 ? baseIndex : (baseIndex + (gameMode.Coop ? 100 : 0));
    }

    /**
     * IDs are HERDE 0 to 5 and SALON 10 to 15, with hardcore adding 3, and HATSHOT 20 to 22, where
     * hardcore is ignored; a null mode or an unknown level or mode gives -1.
     */
    private static int getBaseInetIDForGameMode(final GameMode.Info gameMode)
    {
        if (gameMode == null)
            return -1;

        final int levelNum;

        switch (gameMode.Level)
        {
            case LOW:
                levelNum = 0;
                break;
            case MEDIUM:
                levelNum = 1;
                break;
            case HIGH:
                levelNum = 2;
                break;
            default:
                return -1;
        }

        switch (gameMode.Mode)
        {
            case HERDE:
                return levelNum + (gameMode.Hardcore ? 3 : 0);
            case SALON:
                return 10 + levelNum + (gameMode.Hardcore ? 3 : 0);
            case HATSHOT:
                return 20 + levelNum;
            default:
                return -1;
        }
    }

    /**
     * timestamp is in seconds and is scaled to the milliseconds Date expects; Calendar.getInstance
     * applies the default time zone and locale.
     */
    public String makeDate(final long timestamp)
    {
        final String dateFormat = _localizer.getDateFormat();
        final Calendar c = Calendar.getInstance();
        c.setTime(new Date(timestamp * 1000));
        int year = c.get(Calendar.YEAR);
        // Removes the century so only the last two digits of the year are printed.
        year -= (year / 100) * 100;

        // "de" prints day.month.year and any other format prints year-month-day; 1 is added to the
        // month because Calendar.MONTH counts from 0.
        switch (dateFormat)
        {
            case "de":
                return BockWash.fill2Digits(c.get(Calendar.DAY_OF_MONTH)) + "." + BockWash.fill2Digits(c.get(Calendar.MONTH) + 1) + "." + BockWash.fill2Digits(year);
            default:
                return BockWash.fill2Digits(year) + "-" + BockWash.fill2Digits(c.get(Calendar.MONTH) + 1) + "-" + BockWash.fill2Digits(c.get(Calendar.DAY_OF_MONTH));
        }
    }
}
