/**
 * Holds one voice's playback state and, on each tick, advances one of two behaviours chosen by
 * command, sending notes through Sequencer.synth: 0x68 counts a timer down by 60 per tick and
 * plays offNote once it drops below zero, while 0x65 plays the notes array in order, waiting
 * between notes.
 */
public class NoteSequencer {

	public Track track;
	public short command;
	public boolean stopped;
	public boolean paused = false;
	public short pitch;
	public short lastPitch;
	public short channel;
	public short offNote;
	public byte velocity;
	public short instrument;
	public int tickCounter;
	public short volume;
	public short offVelocity;
	public byte mode = 0;
	public byte flags = 0;
	public byte noteIndex = 0;
	public int delay;
	public int position = 0;
	public short[] notes;
	public short[] velocities;
	public short[] durations;

	public NoteSequencer(final int command) {
        this.stopped = false;
        this.command = (short) command;
        this.offNote = -1;
        this.channel = -1;
        this.instrument = -1;
    }

	public NoteSequencer() {
	}
	
	public void tick() {
		if (stopped)
			return;
		
		switch(command) {
		case 0x68:
			// count down and play the pending note once the timer runs out
			if(tickCounter == -1)
				break;
			tickCounter -= 60;
			if(tickCounter >= 0)
				break;
			Sequencer.synth.playNote(offNote, velocity, offVelocity, true);
			tickCounter = -1;
			break;
		case 0x65:
			// step through the note list, waiting tickCounter ticks between notes
			if(delay > -1) {
				if(delay == 0) {
					if(noteIndex >= notes.length) {
						// A delay of -1 stops further steps until something outside tick sets
						// delay again.
						delay = -1;
						noteIndex = 0;
					} else {
						Sequencer.synth.playNote(notes[noteIndex], velocity, instrument, true);
						noteIndex++;
						// With tickCounter at 3, delay counts 3, 2, 1, 0, so three idle ticks pass
						// before the next note plays.
						delay = tickCounter;
					}
				} else {
					delay--;
				}
			}
			break;
		default:
			break;
		}
		
	}

}
