/*
 * One accepted quest in QuestState's list: the quest id, its objective rows (each row holds a
 * type, a target id, the count needed and the count reached so far) and the flag set once the
 * quest has been updated to completed.
 */
package base;

public final class QuestStep {
	protected int id;
	protected int[][] steps;
	protected boolean updated;
}
