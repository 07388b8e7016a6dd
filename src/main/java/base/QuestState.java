/*
 * Keeps quest progress: a state byte per quest id and a list of accepted quests, each holding
 * steps of type, target, required count and current progress. addStep registers steps and marks
 * the quest in progress; addProgress feeds matching steps and moves each affected quest to state 2
 * or 3, raising its updated flag whenever that state changes. isUpdated and resetUpdated read and
 * clear that flag. load and save write the same sequence of shorts, so both must change together.
 */
package base;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class QuestState {

	private GameCanvas game;

	public QuestState(GameCanvas game) {
		this.game = game;
	}

	/**
	 * Indexed directly by quest id with no bounds check, so ids must stay below the array length,
	 * which load replaces with the saved length.
	 */
	protected byte[] states = new byte[1000];// 任务状态（2：进行中 3：已完成）
	protected ObjectList quests = new ObjectList();// 已接任务列表
	protected boolean completionEnabled = true;// 为 false 时目标全部达成也只保持进行中状态

	protected final void load(DataInputStream dataInputStream) {
		try {
			// The format mirrors save: states length and bytes, quest count, then per quest its
			// id, step count, each step's length and values, and its updated flag.
			states = new byte[dataInputStream.readShort()];
			dataInputStream.read(states);
			int count;
			int index;
			QuestStep quest;
			// The quest list is rebuilt from scratch, dropping whatever was held before.
			for (quests = new ObjectList(), count = dataInputStream.readShort(), index = 0; index < count; ++index) {
				(quest = new QuestStep()).id = dataInputStream.readShort();
				quest.steps = new int[dataInputStream.readShort()][];
				int stepIndex = 0;

				while (true) {
					if (stepIndex >= quest.steps.length) {
						quest.updated = dataInputStream.readBoolean();
						quests.add(quest);
						break;
					}

					quest.steps[stepIndex] = new int[dataInputStream.readShort()];

					for (int valueIndex = 0; valueIndex < quest.steps[stepIndex].length; ++valueIndex) {
						quest.steps[stepIndex][valueIndex] = dataInputStream.readShort();
					}

					++stepIndex;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected final void save(DataOutputStream dataOutputStream) {
		try {
			dataOutputStream.writeShort(states.length);
			dataOutputStream.write(states);
			int count;
			// Every number goes through writeShort, so only its low 16 bits survive; progress
			// above 32767 reads back negative.
			dataOutputStream
					.writeShort(count = this.quests.count());

			for (int index = 0; index < count; ++index) {
				QuestStep quest = (QuestStep) this.quests.getItem(index);
				dataOutputStream.writeShort(quest.id);
				dataOutputStream.writeShort(quest.steps.length);

				for (int stepIndex = 0; stepIndex < quest.steps.length; ++stepIndex) {
					dataOutputStream.writeShort(quest.steps[stepIndex].length);

					for (int valueIndex = 0; valueIndex < quest.steps[stepIndex].length; ++valueIndex) {
						dataOutputStream.writeShort(quest.steps[stepIndex][valueIndex]);
					}
				}

				dataOutputStream.writeBoolean(quest.updated);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the first quest with that id is removed; its state byte is left as it was.
	 */
	protected final void removeQuest(int questId) {
		for (int index = 0; index < this.quests.count(); ++index) {
			if (((QuestStep) this.quests.getItem(index)).id == questId) {
				this.quests.removeAt(index);
				return;
			}
		}
	}

	/**
	 * 为任务追加一个目标：{类型, 目标, 需求数量, 当前进度}
	 */
	protected final void addStep(int questId, int type, int target, int required) {
		// The state goes back to in progress even for a quest already marked completed.
		this.setState(questId, 2);
		QuestStep quest = null;
		boolean found = false;

		for (int index = 0; index < this.quests.count(); ++index) {
			if ((quest = (QuestStep) this.quests.getItem(index)).id == questId) {
				found = true;
				break;
			}
		}

		if (found) {
			int[][] oldSteps = quest.steps;
			quest.steps = new int[oldSteps.length + 1][3];
			System.arraycopy(oldSteps, 0, quest.steps, 0, oldSteps.length);
			quest.steps[oldSteps.length] = new int[]{type, target, required, 0};
		} else {
			(quest = new QuestStep()).id = questId;
			quest.steps = new int[1][];
			quest.steps[0] = new int[]{type, target, required, 0};
			this.quests.add(quest);
		}
	}

	/**
	 * Every step of every quest whose type and target match gets the amount; negative amounts are
	 * allowed and progress is clamped at 0. With required 5 and progress 4, an amount of 2 gives
	 * 6, and the quest completes if all its other steps are met too.
	 */
	protected final void addProgress(int type, int target, int amount) {
		for (int index = 0; index < this.quests.count(); ++index) {
			QuestStep quest = (QuestStep) this.quests.getItem(index);

			for (int stepIndex = 0; stepIndex < quest.steps.length; ++stepIndex) {
				int[] step;
				if ((step = quest.steps[stepIndex])[0] == type && step[1] == target) {
					step[3] += amount;
					if (step[3] < 0) {
						step[3] = 0;
					}

					int[][] steps = quest.steps;
					boolean allDone = true;

					for (int checkIndex = 0; checkIndex < steps.length; ++checkIndex) {
						if (steps[checkIndex][3] < steps[checkIndex][2]) {
							allDone = false;
							break;
						}
					}

					// With completionEnabled false, a fully met quest drops into the else branch
					// and stays in state 2.
					if (allDone && completionEnabled) {
						// The updated flag is raised only on the move into state 3, not on later
						// repeats.
						if (this.states[quest.id] != 3) {
							quest.updated = true;
							// Only ids from 50 up announce completion, using the fourth field of
							// the bag task record whose first field equals the id; the task list
							// is cleared again afterwards.
							if (quest.id >= 50) {
								this.game.bag.loadTasks();

								for (int recordIndex = 0; recordIndex < this.game.bag.taskList.count(); ++recordIndex) {
									String[] record;
									if (Integer.parseInt((record = (String[]) this.game.bag.taskList
											.getItem(recordIndex))[0]) == quest.id) {
										this.game.showMessage("【" + record[3] + "】完成");
										break;
									}
								}

								this.game.bag.taskList.clear();
							}
						}

						this.setState(quest.id, 3);
					} else {
						// Raises the flag when the quest enters state 2 from any other state,
						// including falling back from 3.
						if (this.states[quest.id] != 2) {
							quest.updated = true;
						}

						this.setState(quest.id, 2);
					}
				}
			}
		}
	}

	protected final int getState(int id) {
		return this.states[id];
	}

	protected final void setState(int id, int state) {
		this.states[id] = (byte) state;
	}

	protected final boolean isUpdated(int questId) {
		QuestStep quest;
		for (int index = 0; index < this.quests.count(); ++index) {
			if ((quest = (QuestStep) this.quests.getItem(index)).id == questId) {
				return quest.updated;
			}
		}

		return false;
	}

	/**
	 * Clears every entry with this id, whereas isUpdated reports only the first.
	 */
	protected final void resetUpdated(int questId) {
		QuestStep quest;
		for (int index = 0; index < this.quests.count(); ++index) {
			if ((quest = (QuestStep) this.quests.getItem(index)).id == questId) {
				quest.updated = false;
			}
		}

	}
}
