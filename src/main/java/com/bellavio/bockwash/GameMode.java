package com.bellavio.bockwash;

import com.bellavio.helpers.Misc;

import java.util.Objects;

/**
 * What the player chose to play. A mode fixes what it allows: Herde is played until the herd is
 * washed and is chosen by difficulty; Waschzeit (SALON) and Styleberatung (HATSHOT) are played
 * for a chosen time; Zen is endless.
 */
public final class GameMode
{
    public enum EMode
    {
        HERDE("herde", true, true, null, EDuration.INFINITE),
        SALON("salon", true, true, EDifficulty.MEDIUM, null),
        ZEN("zen", false, false, EDifficulty.MEDIUM, EDuration.INFINITE),
        HATSHOT("hatshot", false, true, EDifficulty.MEDIUM, null);

        /** The name the local scores are stored under */
        public final String Name;
        public final boolean HardcoreAvailable, TrainingAvailable;
        /** The difficulty or duration every game of this mode has, or null where the player chooses */
        public final EDifficulty EnforcedDifficulty;
        public final EDuration EnforcedDuration;

        EMode(final String name, final boolean hardcoreAvailable, final boolean trainingAvailable,
              final EDifficulty enforcedDifficulty, final EDuration enforcedDuration)
        {
            this.Name = name;
            this.HardcoreAvailable = hardcoreAvailable;
            this.TrainingAvailable = trainingAvailable;
            this.EnforcedDifficulty = enforcedDifficulty;
            this.EnforcedDuration = enforcedDuration;
        }
    }

    /**
     * The harder, the later the first bird with a garden hose comes, the longer between the next
     * ones, and the fewer birds.
     */
    public enum EDifficulty
    {
        EASY(20, 30, 240, 180),
        MEDIUM(30, 45, 300, 240),
        HARD(45, 60, 420, 300);

        public final double SchlauchOffsetSec, SchlauchIntervalSec;
        private final int minVogelDelay, randomVogelDelay;

        EDifficulty(final double schlauchOffsetSec, final double schlauchIntervalSec, final int minVogelDelay, final int randomVogelDelay)
        {
            this.SchlauchOffsetSec = schlauchOffsetSec;
            this.SchlauchIntervalSec = schlauchIntervalSec;
            this.minVogelDelay = minVogelDelay;
            this.randomVogelDelay = randomVogelDelay;
        }

        /** Ticks until the next bird */
        public int getNextVogelDelay()
        {
            return minVogelDelay + Misc.getRandomInt(randomVogelDelay);
        }
    }

    public enum EDuration
    {
        SHORT, MEDIUM, LONG, INFINITE
    }

    /** The leaderboard level; stored scores use its ordinal. */
    public enum Level
    {
        LOW, MEDIUM, HIGH
    }

    /** What tells one leaderboard from another. */
    public static final class Info
    {
        public final EMode Mode;
        public final Level Level;
        public final boolean Hardcore, Coop;

        public Info(final EMode mode, final Level level, final boolean hardcore, final boolean coop)
        {
            this.Mode = mode;
            this.Level = level;
            this.Hardcore = hardcore;
            this.Coop = coop;
        }

        @Override
        public boolean equals(final Object obj)
        {
            if (!(obj instanceof Info))
                return false;
            final Info other = (Info) obj;
            return Mode == other.Mode && Level == other.Level && Hardcore == other.Hardcore && Coop == other.Coop;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(Mode, Level, Hardcore, Coop);
        }
    }

    public final boolean Coop, Hardcore, Training;
    public final EMode Mode;
    public final EDifficulty Difficulty;
    public final EDuration Duration;
    public final Info Info;

    public GameMode(final boolean coop, final EMode mode, final EDifficulty difficulty, final EDuration duration, final boolean hardcore, final boolean training)
    {
        this.Coop = coop;
        this.Mode = mode;
        this.Difficulty = difficulty;
        this.Duration = duration;
        this.Hardcore = hardcore;
        this.Training = training;
        // Herde's boards go by difficulty, the timed modes' by duration.
        final Level level;
        if (mode == EMode.SALON || mode == EMode.HATSHOT)
            level = duration == EDuration.SHORT ? Level.LOW : duration == EDuration.MEDIUM ? Level.MEDIUM : Level.HIGH;
        else
            level = difficulty == EDifficulty.EASY ? Level.LOW : difficulty == EDifficulty.MEDIUM ? Level.MEDIUM : Level.HIGH;
        this.Info = new Info(mode, level, hardcore, coop);
    }
}
