package cn.renleno.common.ipc.contants;

/**
 * Requests to the card service and the reports it sends back; both sides compare toString().
 */
public enum Action {
    CARD_CHECK_TASK_START,
    CARD_CHECK_TASK_STOP,
    CARD_CONFIRM_NUM_TYPE,
    CARD_SET_4442_OFFSET,
    CARD_SET_4442_LENGTH,
    CARD_READ_4442_SUCCESS,
    CARD_READ_SS_SUCCESS,
    CARD_READ_CARD_NONE,
    CARD_DEVICE_OPENING
}
