/*
 * Declares storing a reading as marked lines, or as one line.
 */
package dao;

import java.util.ArrayList;

public interface IDao {
	boolean insertLine(ArrayList<String> texts, int mark);

	boolean insertLineYuquan(String text);
}
