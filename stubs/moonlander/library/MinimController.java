// Stands in for the Moonlander library: plays the sync data back from a file, with no connection
// to a Rocket editor. This controller takes the tracks' clock from the song.
package moonlander.library;

import ddf.minim.AudioPlayer;

public class MinimController {
  AudioPlayer song;
  double rows_per_second;

  public MinimController(AudioPlayer song, int bpm, int rowsPerBeat) {
    this.song = song;
    this.rows_per_second = bpm / 60.0 * rowsPerBeat;
  }

  public void play() {
    song.play();
  }

  // The song's position in seconds.
  public double getCurrentTime() {
    return song.position() / 1000.0;
  }

  public double getCurrentRow() {
    return getCurrentTime() * rows_per_second;
  }
}
