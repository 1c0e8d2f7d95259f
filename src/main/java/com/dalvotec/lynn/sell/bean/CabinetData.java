/*
 * Holds one snapshot of cabinet readings (temperature, defog time, light level, three current
 * values and compressor status) as plain ints with getters and setters. It is Serializable so the
 * snapshot can be passed or stored as a whole. Setters do no range checks, and toString prints
 * each of the seven reading fields for logging.
 */
package com.dalvotec.lynn.sell.bean;

import java.io.Serializable;

public class CabinetData implements Serializable{
	/**
	 * 厂柜数据
	 */
	private static final long serialVersionUID = 1L;	
	private int temperature;//柜温
	private int defogTime;//除雾时间
	private int ligthLevel;//灯光严重级
	
	private int idleCurrent;//空闲电流
	private int workCurrent;//工作电流
	private int stallCurrent;//堵转电流
	private int compressorStatus;//压缩机状态
	/**
	 * Static accessor for the serialization version constant; it returns no instance data and is
	 * the same for every object.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	public int getCompressorStatus() {
		return compressorStatus;
	}
	public int getDefogTime() {
		return defogTime;
	}
	public int getIdleCurrent() {
		return idleCurrent;
	}
	public int getLigthLevel() {
		return ligthLevel;
	}
	public int getStallCurrent() {
		return stallCurrent;
	}
	public int getTemperature() {
		return temperature;
	}
	public int getWorkCurrent() {
		return workCurrent;
	}
	public void setCompressorStatus(int compressorStatus) {
		this.compressorStatus = compressorStatus;
	}
	public void setDefogTime(int defogTime) {
		this.defogTime = defogTime;
	}
	public void setIdleCurrent(int idleCurrent) {
		this.idleCurrent = idleCurrent;
	}
	public void setLigthLevel(int ligthLevel) {
		this.ligthLevel = ligthLevel;
	}
	public void setStallCurrent(int stallCurrent) {
		this.stallCurrent = stallCurrent;
	}
	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}
	public void setWorkCurrent(int workCurrent) {
		this.workCurrent = workCurrent;
	}
	
	@Override
	public String toString() {
		return "CabinetData [temperature=" + temperature + ", defogTime="
				+ defogTime + ", ligthLevel=" + ligthLevel + ", idleCurrent="
				+ idleCurrent + ", workCurrent=" + workCurrent
				+ ", stallCurrent=" + stallCurrent + ", compressorStatus="
				+ compressorStatus + "]";
	}
	
}
