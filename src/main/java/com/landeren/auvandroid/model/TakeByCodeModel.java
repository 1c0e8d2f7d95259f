package com.landeren.auvandroid.model;

/**
 * 取件码取餐的请求与返回，字段同 TakeApiModel
 */
public class TakeByCodeModel extends TakeApiModel {
}
