/*
 * Counters of browsing activity that are saved to and loaded from record 1 of the
 * "XBROWSER_PVSTAT_DATA" record store. Both save and load use fourteen ints in one fixed order, so
 * the two methods must change together. toString packs the counters into one delimited string.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class PageViewStats {
	public int sessionCount = 0; //会话次数,up
	public int pageCount = 0; //下载网页数量,down
	public int errorCount = 0; //浏览错误次数 
	public int imageCount = 0; //下载图片数目,down
	public int bytesSent = 0; //发送的字节数,up
	public int bytesReceived = 0; //接收的字节数,down
	public int timeSpent = 0; //浏览时间长度(秒)
	public int clickCount = 0; //有效点击次数
	public int scrollCount = 0; //滚动操作次数
	public int formCount = 0; //填写表单次数
	public int linkCount = 0; //链接查看次数
	public int downloadCount = 0; //文件下载次数,down
	public int uploadCount = 0; //文件上传次数,up
	
	/**
	 * Serialises the counters, creating the store if it does not exist. An empty store gets a new
	 * record and otherwise record 1 is overwritten. Errors are swallowed, so a failed save leaves
	 * the stored data as it was.
	 */
	public void save() {
		RecordStore rst = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(sessionCount);
			dos.writeInt(pageCount);
			dos.writeInt(errorCount);
			dos.writeInt(imageCount);
			dos.writeInt(bytesSent);
			dos.writeInt(bytesReceived);
			dos.writeInt(timeSpent);
			dos.writeInt(clickCount);
			dos.writeInt(scrollCount);
			dos.writeInt(formCount);
			dos.writeInt(sessionCount);
			dos.writeInt(linkCount);
			dos.writeInt(downloadCount);
			dos.writeInt(uploadCount);
			byte[] data = bos.toByteArray();
			rst = RecordStore.openRecordStore("XBROWSER_PVSTAT_DATA", true);
			if(rst.getNumRecords() == 0) {
				rst.addRecord(data, 0, data.length);
			} else {
				rst.setRecord(1, data, 0, data.length);
			}
		} catch(Exception e) {
			
		} finally {
			try {
				if(rst != null) {
					rst.closeRecordStore();
				}
			} catch(Exception ee) {}
		}
		return;
	}
	
	/**
	 * Reads the counters in the order save writes them. If the store is missing or the data is
	 * short, the exception is swallowed and every field not yet read keeps its current value.
	 */
	public void load() {
		RecordStore rst = null;
		try {
			rst = RecordStore.openRecordStore("XBROWSER_PVSTAT_DATA", false);
			byte[] data = rst.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			this.sessionCount = dis.readInt();
			this.pageCount = dis.readInt();
			this.errorCount = dis.readInt();
			this.imageCount = dis.readInt();
			this.bytesSent = dis.readInt();
			this.bytesReceived = dis.readInt();
			this.timeSpent = dis.readInt();
			clickCount = dis.readInt();
			scrollCount = dis.readInt();
			formCount = dis.readInt();
			this.sessionCount = dis.readInt();
			linkCount = dis.readInt();
			downloadCount = dis.readInt();
			uploadCount = dis.readInt();
		} catch(Exception e) {
			
		} finally {
			try {
				if(rst != null) {
					rst.closeRecordStore();
					rst = null;
					System.gc();
				}
			} catch(Exception ee) {}
		}
		return;
	}
	
	/**
	 * Counters are joined with '|' and groups with "||". For example, 1 session, 2 pages, 0 errors
	 * and 5 images begin the string as "1|2||0|5||". The last group holds three values.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(sessionCount);
		buf.append('|');buf.append(pageCount);
		buf.append("||");
		buf.append(errorCount);
		buf.append('|');buf.append(imageCount);
		buf.append("||");
		buf.append(bytesSent);
		buf.append('|');buf.append(bytesReceived);
		buf.append("||");
		buf.append(timeSpent);
		buf.append('|');buf.append(clickCount);
		buf.append("||");
		buf.append(scrollCount);
		buf.append('|');buf.append(formCount);
		buf.append("||");
		buf.append(linkCount);
		buf.append('|');buf.append(downloadCount);
		buf.append('|');buf.append(uploadCount);
		return buf.toString();
	}

	/**
	 * This counter is not written by save, read by load or included in toString.
	 */
	public int horoscopeRefreshCount = 0; // horoscope refreshes (HoroscopeWidget)
}
