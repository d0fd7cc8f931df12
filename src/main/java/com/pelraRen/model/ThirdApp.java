package com.pelraRen.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Plain serializable bean; every field may be null until its setter runs, and no setter checks or
 * copies its argument.
 */
public class ThirdApp implements Serializable{

	/**
	 * 序列化id
	 */
	private static final long serialVersionUID = 1L;
	
	//编号
	private String appNo;
	
	//签名人证书ID
	private String signerCertID;
	
	//文件本地路径
	private String filePath;
	
	//原文Hash(加密MAK)
	private String fileMakValue;
	
	//签名来源
	private String signSource;
	
	//签名类型
	private String signType;
	
	//签名内容
	private String signContent;
	
	//签名时间
	private Date signDate;

	//附件名
	private String fileName;
	
	//附件id
	private Integer attachId;

	/**
	 * @return appNo
	 */
	public String getAppNo() {
		return appNo;
	}

	/**
	 * @param appNo
	 */
	public void setAppNo(String appNo) {
		this.appNo = appNo;
	}

	/**
	 * @return signerCertID
	 */
	public String getSignerCertID() {
		return signerCertID;
	}

	/**
	 * @param signerCertID
	 */
	public void setSignerCertID(String signerCertID) {
		this.signerCertID = signerCertID;
	}

	/**
	 * @return filePath
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * @param filePath
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * @return fileMakValue
	 */
	public String getFileMakValue() {
		return fileMakValue;
	}

	/**
	 * @param fileMakValue
	 */
	public void setFileMakValue(String fileMakValue) {
		this.fileMakValue = fileMakValue;
	}

	/**
	 * @return signSource
	 */
	public String getSignSource() {
		return signSource;
	}

	/**
	 * @param signSource
	 */
	public void setSignSource(String signSource) {
		this.signSource = signSource;
	}

	/**
	 * @return signType
	 */
	public String getSignType() {
		return signType;
	}

	/**
	 * @param signType
	 */
	public void setSignType(String signType) {
		this.signType = signType;
	}

	/**
	 * @return signContent
	 */
	public String getSignContent() {
		return signContent;
	}

	/**
	 * @param signContent
	 */
	public void setSignContent(String signContent) {
		this.signContent = signContent;
	}

	/**
	 * @return signDate
	 */
	public Date getSignDate() {
		// The Date is returned as the same mutable object held here, so a caller changing it also
		// changes this record.
		return signDate;
	}

	/**
	 * @param signDate
	 */
	public void setSignDate(Date signDate) {
		this.signDate = signDate;
	}

	/**
	 * @return fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return attachId
	 */
	public Integer getAttachId() {
		// Boxed Integer, so an attachment with no id reads back as null rather than zero and must
		// not be unboxed blindly.
		return attachId;
	}

	/**
	 * @param attachId
	 */
	public void setAttachId(Integer attachId) {
		this.attachId = attachId;
	} 

}
