package cn.dradeno.like3phone.bean;

import java.util.List;

/**
 * The board.info reply of the master, packed by SessionTemplate. firstText is the id of this
 * board, the key under which the master keeps its device list and printers; the callers read it
 * under several names.
 */
public class BoardInfo {
    /**
     * The fields are public and set with no checks, so unset strings stay null.
     */
    public int firstNumber;
    public String firstText;
    public String secondText;
    public String thirdText;
    public String fourthText;
    public String fifthText;
    public String sixthText;
    public String seventhText;
    public String eighthText;
    public String ninthText;
    public String tenthText;
    public String[] firstTextArray;
    public String[] secondTextArray;
    public List<String> textList;
    public int secondNumber;
    public int thirdNumber;
    public int fourthNumber;

    /**
     * All six getters return firstText, so they always agree. Changing which field holds the board
     * id means changing every one of them.
     */
    public String getId() {
        return firstText;
    }

    public String getBoardId() {
        return firstText;
    }

    public String getBoardName() {
        return firstText;
    }

    public String getName() {
        return firstText;
    }

    public String getBoards() {
        return firstText;
    }

    public String getContent() {
        return firstText;
    }
}
