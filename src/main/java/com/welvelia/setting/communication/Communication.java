package com.welvelia.setting.communication;

/**
 * 通讯：App 创建一次，其它代码不调用它的成员
 */
public class Communication {
}
