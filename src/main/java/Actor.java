// the game's text and data, shared by the canvas and the monsters
public interface Actor {

	// one script for each story event, indexed by pendingBonus; every line is "Speaker: text"
	String[][] dialogScripts = {
		{"Bruce Lee: A wild beast blocks the mountain path. Master said the roads below are no longer safe.",
			"Bruce Lee: I strike with 5 and keep moving."},
		{"Leader: Young swordsman, you came down from Tian Mountain? Bandits have barred the valley gate.",
			"Bruce Lee: Then I will open it.",
			"Leader: I have lifted the bar for you. The road east is open. Go carefully."},
		{"Bruce Lee: The gate ahead is shut fast. Someone in this forest holds the key."},
		{"Bruce Lee: More bandits. They wear the mark of the West Viper."},
		{"West Viper: So the Taoist's pupil leaves his mountain at last.",
			"Bruce Lee: Let the villagers go, and I will let you leave.",
			"West Viper: Brave words. Show me your blade."},
		{"West Viper: Enough! You win this round, boy. The Princess is far beyond your reach.",
			"Bruce Lee: The gate is open. I will follow him."},
		{"Bruce Lee: The river road goes on to the north. The air smells of smoke."},
		{"Bruce Lee: These are no common thieves. They fight like trained soldiers."},
		{"Bruce Lee: A ruined shrine. Someone has passed here before me."},
		{"The Princess: Help! Is someone there?",
			"Bruce Lee: Hold on! I am coming."},
		{"The Princess: You came for me? They took me from the palace three days ago.",
			"Bruce Lee: You are safe now. Stay behind me.",
			"The Princess: The West Viper went to the old fortress. He keeps a beast there."},
		{"Bruce Lee: The fortress walls are close. We must keep moving."},
		{"West Viper: You again! Guards, hold him here!",
			"Bruce Lee: He runs. Hurry, before he gets away."},
		{"The Princess: This passage leads under the fortress walls.",
			"Bruce Lee: Then that is our road."},
		{"Bruce Lee: The inner gate. The Viper waits beyond it."},
		{"West Viper: No more running. This is where your journey ends.",
			"Bruce Lee: It ends when you kneel."},
		{"West Viper: Impossible... my beast will finish you.",
			"The Princess: Quickly, the gate is open!"},
		{"Bruce Lee: The last gate opens. Stay close, Princess."},
		{"The Princess: Listen. Something huge is moving in the caves."},
		{"Bruce Lee: There is no way back now."},
		{"Dinosaur monster: GRRAAAH!",
			"Bruce Lee: So this is the Viper's beast. Stand back, Princess!"},
		{"Bruce Lee: The beast has fallen. The valley is free.",
			"The Princess: Thank you, swordsman. The whole kingdom will know your name."}
	};

	/**
	 * Eight stage names, matching the eight rows of statLevels and the eight entries of
	 * missionTexts and initialExitOpen, so one index from 0 to 7 reads the same stage in each
	 * table; index 8 or more would throw ArrayIndexOutOfBoundsException.
	 */
	String[] stageNames = {"Tian Mountain", "Bamboo Forest", "River Road", "Old Shrine", "Fortress Walls", "Inner Gate",
			"Dark Caves", "Beast's Lair"};

	// the mission briefing of the help screen
	String[] missionTexts = {"1: Talk to the village leader.", "2: Defeat the West Viper.", "3: Follow the river road.",
			"4: Find the Princess.", "5: Get under the fortress.", "6: Beat the Viper again.", "7: Cross the dark caves.",
			"8: Slay the Viper's beast."};

	// the about screen
	String[] aboutTexts = {"Bruce Lee", "An action role-playing game", "for MIDP 2.0 phones.", "Version 1.0",
			"Arrows or 2/4/6/8: move", "5 or select: strike", "1/3/7/9: magic skills"};

	// stat level (1-based) of monster types 1-6 on each map
	int[][] statLevels = {{1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1}, {2, 2, 2, 2, 2, 2}, {2, 2, 2, 2, 2, 2},
			{2, 2, 2, 2, 2, 2}, {3, 3, 3, 3, 3, 3}, {3, 3, 3, 3, 3, 3}};

	// by stat level: health x 10, damage dealt x 10, score given
	int[][] type1Stats = {{2000, 3500, 5000}, {100, 150, 200}, {150, 250, 350}};

	/**
	 * Same layout as type1Stats: row 0 health, row 1 damage, row 2 score, and the column is the
	 * stat level less one. The tests read damage as the stored value over 10, so on map 3
	 * (statLevels gives level 2) a type 2 monster uses column 1: 120, which is 12 hp a strike, and
	 * 250 score.
	 */
	int[][] type2Stats = {{1500, 3000, 4500}, {80, 120, 160}, {150, 250, 350}};

	/**
	 * Same layout again; each entry is above the matching type 1 entry (level-1 health 2500
	 * against 2000, damage 120 against 100), so at equal level it lasts longer and hits harder.
	 */
	int[][] type3Stats = {{2500, 4000, 5500}, {120, 160, 220}, {200, 300, 400}};

	/**
	 * Holds the largest value of these four tables in every cell, from level-1 health 3000 to
	 * level-3 score 450; its column 2 is read only on maps 6 and 7, the two statLevels rows at
	 * level 3.
	 */
	int[][] type5Stats = {{3000, 4500, 6000}, {150, 200, 250}, {250, 350, 450}};

	// whether a stage's exit is open from the start; the others open by their story events
	boolean[] initialExitOpen = {false, false, true, false, false, false, true, true};
}
