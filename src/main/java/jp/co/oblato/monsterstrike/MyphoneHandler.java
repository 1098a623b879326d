/*
 * Wraps the TWMGameCash payment library and keeps one purchase receipt as a JSON file. init
 * installs a new TWMGameCash instance for the given context, and every library-facing method calls
 * it first, so each call works on a freshly built instance. A Receipt pairs a JniBillItem, which
 * is a flat copy of the library's BillItem, with an int result. saveReceipt writes a receipt into
 * the app's files directory with Gson, and getReceiptFromJSON reads it back. receiptExists and
 * deleteReceipt check for the file and remove it.
 */
package jp.co.oblato.monsterstrike;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.solnonia.pt.gamecashflow.TWMGameCash;
import com.solnonia.pt.gamecashflow.model.BillItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class MyphoneHandler {

	/**
	 * Gson maps the fields directly, so "item" and "result" are the keys in a saved receipt.
	 */
	public static class Receipt{
		public Receipt(JniBillItem it, int res) {
			item = it;
			result = res;
		}
		JniBillItem item;
		int result;
		
		public JniBillItem getItem() { return item; }
		public int getResult() { return result; }
	}
	
	/**
	 * Copies a BillItem into plain fields. The status enum is kept as its ordinal, so its number
	 * depends on the order of that enum's constants.
	 */
	public static final class JniBillItem {
		
		public JniBillItem(BillItem item) {
			this.paidPrice = item.getPaidPrice();
			this.contentPrice = item.getContentPrice();
			this.extraInfo = item.getExtraInfo();
			this.contentID = item.getContentId();
			this.payType = item.getPayType();
			this.userID = item.getUserId();
			this.trans_no = item.getTrans_no();
			this.status = item.getStatus().ordinal();
		}
		
		private int paidPrice;
		private int contentPrice;
		private String extraInfo;
		private String contentID;
		private String payType;
		private String userID;
		private String trans_no;
	    private int status;
	}
	
	public static void init(final Context ctx){
		TWMGameCash.setGameCash(new TWMGameCash(ctx));
	}
	
	public static void setStaging(final Context ctx, final boolean isStaging){
		init(ctx);
		TWMGameCash.getGameCash().setStaging(isStaging);
	}
	
	public static boolean isStaging(final Context ctx){
		init(ctx);
		return TWMGameCash.getGameCash().isStaging();
	}
	
	public static void logout(final Activity act, final TWMGameCash.GameCashCallback c){
		init(act);
		TWMGameCash.getGameCash().logout(act, c);
	}
	
	public static void pay(final Activity act, final String content_id, final String req_extra, final TWMGameCash.GameCashCallback c){
		
		LogUtil.d("MyPhone", "contentID = " + content_id);
		LogUtil.d("MyPhone", "extraInfo = " + req_extra);
		
		init(act);
		if(TWMGameCash.getGameCash() != null) {
			TWMGameCash.getGameCash().pay(act, content_id, req_extra, c);
		}
	}
	
	/**
	 * True only for an existing regular file; a directory with that name counts as no receipt.
	 */
	public static boolean receiptExists(File filesDir, @NonNull String filename) {
		File file = new File(filesDir, filename);
		return (file.exists() && !file.isDirectory());
	}
	
	public static boolean deleteReceipt(File filesDir, @NonNull String filename) {
		LogUtil.d("myphone", "delete receipt");
		File file = new File(filesDir, filename);
		// Returns false when nothing was removed, including when the file does not exist.
		return file.delete();
	}
	
	public static void saveReceipt(Context context, @NonNull String filename, @NonNull JniBillItem item ,int res) {
		LogUtil.d("myphone", "save receipt");

		Receipt sav = new Receipt(item, res);
		Gson gson = new Gson();
		String json = gson.toJson(sav);
		LogUtil.d("myphone", json);
		
		File file = new File(context.getFilesDir(), filename);
		
		try {
			// FileWriter truncates an existing file, so each save replaces the previous receipt.
			// An IOException is printed and not passed on.
			FileWriter fw = new FileWriter(file);
			BufferedWriter bw = new BufferedWriter(fw);
			PrintWriter pw = new PrintWriter(bw);
			pw.write(json);
			pw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Parses the file as UTF-8 JSON into a Receipt. A missing file is printed and then rethrown as
	 * FileNotFoundException.
	 */
	public static Receipt getReceiptFromJSON(File filesDir, @NonNull String filepath) throws FileNotFoundException, UnsupportedEncodingException {
		File file = new File(filesDir, filepath);
		try {
			FileInputStream fis = new FileInputStream(file);
			
			JsonReader reader = new JsonReader(new InputStreamReader(fis,"UTF-8"));
			Gson gson = new Gson();
			return gson.fromJson(reader, MyphoneHandler.Receipt.class);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw e;
		}
		
	}
	
	public static JniBillItem getBillItemFromReceipt(Receipt recpt) {
		return recpt.getItem();
	}
	
	public static int getResultFromReceipt(Receipt recpt) {
		return recpt.getResult();
	}

	
}
