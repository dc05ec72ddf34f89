/*
 * Keeps on-screen label text in step with the localizer and picks random spoken phrases. The
 * constructor binds each public Txt field to a key, so the localizer writes the translated text
 * into that field. It also forwards the localizer's change event to the replaceable
 * OnLocalizationChanged callback. The get methods build a key with a random numeric suffix and
 * translate it anew on each call, so repeated calls can return different lines.
 */
package com.bellavio.bockwash;

import com.bellavio.bockwash.entities.Bockl;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.localizer.ILocalizer;

public class Strings
{

  private final ILocalizer translator;
  public String TxtPause;
  public String TxtPoints;
  public String TxtTime;
  public String TxtWashed;
  public String TxtTimeRemaining;
  public String TxtStreak;
  /**
   * Starts as a no-op so the handler registered in the constructor can always call it; assign a
   * new Runnable to react to language changes.
   */
  public Runnable OnLocalizationChanged = () -> {};

  public Strings(ILocalizer translator)
  {
    this.translator = translator;

    // The lambda reads the field when the event fires, so a callback assigned after construction
    // is still the one that runs.
    translator.eventLocalizationChanged().registerHandler(() -> OnLocalizationChanged.run());
    translator.bind("_IG_Pause", x -> TxtPause = x);
    translator.bind("_IG_Points", x -> TxtPoints = x);
    translator.bind("_IG_Time", x -> TxtTime = x);
    translator.bind("_IG_Washed", x -> TxtWashed = x);
    translator.bind("_IG_TimeRemaining", x -> TxtTimeRemaining = x);
    translator.bind("_IG_Streak", x -> TxtStreak = x);
  }

  public String getGut()
  {
    return translator.translate("_Say_Good_" + (Misc.getRandomInt(5) + 1));
  }

  public String getSehrGut()
  {
    return translator.translate("_Say_VeryGood_" + (Misc.getRandomInt(5) + 1));
  }

  public String getJa()
  {
    return translator.translate("_Say_Yes_" + (Misc.getRandomInt(5) + 1));
  }

  public String getTreffer()
  {
    return translator.translate("_Say_Hit_" + (Misc.getRandomInt(5) + 1));
  }

  public String getWow()
  {
    return translator.translate("_Say_Wow_" + (Misc.getRandomInt(2) + 1));
  }

  public String getPloet(Bockl.HeadType kopf)
  {
    return translator.translate(_getPloet(kopf));
  }

  private static String _getPloet(Bockl.HeadType kopf)
  {
    // Arrow cases never fall through into each other. A Punk case that does not return, and any
    // head type not listed, continue to the generic numbered line below.
    switch (kopf)
    {
      case Punk ->
      {
        // Punk gets its own line only when randomBool() is true; otherwise it uses one of the
        // generic lines.
        if (Misc.randomBool())
          return "_Say_OhNo_Punk";
      }
      case Rasta -> {return "_Say_OhNo_NotCool";}
      case Nerd -> {return "_Say_OhNo_Huh";}
      case Timmy -> {return "_Say_OhNo_Timmy";}
    }
    return "_Say_OhNo_" + (Misc.getRandomInt(6) + 1);
  }
}
