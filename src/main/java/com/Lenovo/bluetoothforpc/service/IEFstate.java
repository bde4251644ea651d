/*
 * Six constants with no fields or methods, visible only within this package.
 */
package com.Lenovo.bluetoothforpc.service;

//状态机的各状态
enum IEFstate {
	nInEnF_1,
	nInEyF_2,
	nIyEnF_3,
	nIyEyF_4,
	yInEnF_5,
	yInEyF_6,
}
