/*
 * Counts points for both sides from zero, formats them for display, and reports the game over once
 * either side reaches the winning score given at construction.
 */
package com.lordedex.demo.pong;

public class ScoreKeeper {
	private int opponentScore;
	private int myScore;
	private int winningScore;

	public ScoreKeeper(int winningScore) {
		super();
		this.winningScore = winningScore;
	}

	public void reset() {
		this.myScore = 0;
		this.opponentScore = 0;
	}

	public void opponentScored() {
		this.opponentScore++;
	}

	public void myScored() {
		this.myScore++;
	}

	public int getOpponentScore() {
		return opponentScore;
	}

	public String getScoreText() {
		return "Me " + myScore + " : You " + opponentScore;
	}

	public String getResultText() {
		if (myScore >= opponentScore) {
			return "I won!";
		} else {
			return "I lost.";
		}
	}

	public boolean isGameOver() {
		return myScore >= winningScore || opponentScore >= winningScore;
	}

}
