// Stands in for the Moonlander library: plays the sync data back from a file, with no connection
// to a Rocket editor.
package moonlander.library;

import java.util.HashMap;

import processing.core.PApplet;
import processing.data.XML;

public class Moonlander {
  PApplet applet;
  MinimController controller;
  // Keys of each track by its name, in row order.
  HashMap<String, XML[]> tracks;
  double row;

  public Moonlander(PApplet applet, MinimController controller) {
    this.applet = applet;
    this.controller = controller;
    this.tracks = new HashMap<String, XML[]>();
  }

  // Loads the tracks from the Rocket editor's XML in data/ and starts the song.
  public void start() {
    for (XML track : applet.loadXML("syncdata.rocket").getChildren("tracks/track")) {
      tracks.put(track.getString("name"), track.getChildren("key"));
    }
    controller.play();
  }

  public void update() {
    row = controller.getCurrentRow();
  }

  public double getCurrentTime() {
    return controller.getCurrentTime();
  }

  // The track's value at the current row. Before the first key it holds the first key's value,
  // after the last key the last one's. An absent track, or one with no keys, gives 0.
  public double getValue(String name) {
    XML[] keys = tracks.get(name);
    if (keys == null || keys.length == 0) return 0;

    int i = 0;
    while (i < keys.length - 1 && keys[i + 1].getInt("row") <= row) {
      i++;
    }
    double value = keys[i].getDouble("value");
    if (i == keys.length - 1 || row < keys[i].getInt("row")) return value;

    // Between two keys the earlier key's interpolation blends toward the next value: 0 step,
    // 1 linear, 2 smooth, 3 ramp.
    double t = (row - keys[i].getInt("row")) / (keys[i + 1].getInt("row") - keys[i].getInt("row"));
    switch (keys[i].getInt("interpolation")) {
      case 0: t = 0; break;
      case 2: t = t*t*(3 - 2*t); break;
      case 3: t = t*t; break;
    }
    return value + t*(keys[i + 1].getDouble("value") - value);
  }

  public int getIntValue(String name) {
    return (int)getValue(name);
  }
}
