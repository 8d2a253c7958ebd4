/*
 * Stages passed to PayChannelProcessor.onPayProcess, covering leftover-order handling, setup
 * success, and a payment's start, pending, fail, success, cancel and finish.
 */
package com.telnono.noxpayplus.iaplib.channel;

public enum ProcessState {
        //处理未处理完的第三方订单结果
        PROCESS_DEAL_LOST_ORDER,
        //第三方支付初始化成功回调
        PROCESS_PAY_INIT_SUCCESS,
        //第三方订单暂未处理完成
        PROCESS_PAY_PENDING,
        //第三方支付开始
        PROCESS_PAY_START,
        //第三方支付失败
        PROCESS_PAY_FAIL,
        //第三方支付成功
        PROCESS_PAY_OK,
        //第三方支付结束
        PROCESS_PAY_FINISH,
        //第三方支付取消
        PROCESS_PAY_CANCEL
}
