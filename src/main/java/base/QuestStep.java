/*
 * One accepted quest in QuestState's list: the quest id, its objective rows (each row holds a
 * type, a target id, the count needed and the count reached so far) and the flag set when
 * progress moves the quest into another state (in progress or completed).
 */
package base;

public final class QuestStep {
	protected int id;
	protected int[][] steps;
	protected boolean updated;
}
