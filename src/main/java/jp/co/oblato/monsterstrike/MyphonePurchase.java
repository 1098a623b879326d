/*
 * Runs purchases and logout through MyphoneHandler, using InAppPurchaseBase.me as both the
 * activity and the files directory. The latest purchase result is kept in a receipt file named
 * "recpt". When a purchase completes, that receipt is rewritten. Unless the result is
 * NOTIFY_TRANS_NO, the bill item and the result ordinal are also passed to MonsterStrike. On error
 * the status becomes 5 and an int error code is passed on. setBillItemFromReceipt and
 * setResultFromReceipt restore those values from the saved receipt.
 */
package jp.co.oblato.monsterstrike;

import com.solnonia.login.utils.LoginUtils;
import com.solnonia.pt.gamecashflow.TWMGameCash;
import com.solnonia.pt.gamecashflow.model.BillItem;
import com.solnonia.pt.gamecashflow.model.Result;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public class MyphonePurchase {

	public static void startMyphonePurchase(final String strContentID, final String strExtraInfo){
		MyphoneHandler.pay(InAppPurchaseBase.me, strContentID, strExtraInfo ,
			new TWMGameCash.GameCashCallback() {
				@Override
				public void onComplete(BillItem item, Result result) {
					
					MyphoneHandler.JniBillItem JniItem = new MyphoneHandler.JniBillItem(item);
					
					//レシートファイルが既にあるか
					if(MyphonePurchase.receiptExists()) {
						
						//削除
						deleteReceipt();
					}
					
					//ファイルに保存
					MyphoneHandler.saveReceipt(InAppPurchaseBase.me, "recpt", JniItem, result.ordinal());
					
					//通信中じゃない(決済完了)
					if(!(result == Result.NOTIFY_TRANS_NO)) {
						//ゲームに対しフラグ設定
						MonsterStrike.setMyphoneBillItem(JniItem);
						
						MonsterStrike.setMyphoneStatus(result.ordinal());
					}
					
				}
				@Override
				public void onError(String code, String message) {
					MonsterStrike.setMyphoneStatus(5);
					// TWMGameCash側の指定コードは文字列(int型に変換可能）
					try{
						// For example, code "42" gives 42, while "E1" or null fails to parse and
						// falls into the catch.
						int c = Integer.parseInt(code);
						MonsterStrike.setMyphoneErrorCode(c);
					}catch(NumberFormatException e){
						LogUtil.d("MyphonePurchase" , e.getMessage());
						MonsterStrike.setMyphoneErrorCode(10000); // 範囲外のコードを渡す
					}
					
				}}
		);
	}

	public static void setBillItemFromReceipt() {
		try {
			// If the receipt file is missing, the exception is caught and printed, and the game's
			// bill item stays unchanged.
			MonsterStrike.setMyphoneBillItem(MyphoneHandler.getBillItemFromReceipt(MyphoneHandler.getReceiptFromJSON(InAppPurchaseBase.me.getFilesDir(), "recpt")));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public static void setResultFromReceipt() {
		try {
			MonsterStrike.setMyphoneStatus(MyphoneHandler.getResultFromReceipt(MyphoneHandler.getReceiptFromJSON(InAppPurchaseBase.me.getFilesDir(), "recpt")));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public static boolean receiptExists() {
		return MyphoneHandler.receiptExists(InAppPurchaseBase.me.getFilesDir(), "recpt");
	}
	
    public static boolean deleteReceipt() {
    	return MyphoneHandler.deleteReceipt(InAppPurchaseBase.me.getFilesDir(), "recpt");
	}
    
	/**
	 * Shows an alert with an empty title for either outcome; the two alerts differ only in their
	 * message.
	 */
	public static void myPhoneLogout(){
		MyphoneHandler.logout(InAppPurchaseBase.me, new TWMGameCash.GameCashCallback() {
			
			@Override
			public void onError(String errorCode, String errorMsg) 
			{
				LoginUtils.showAlert(InAppPurchaseBase.me, "", "登出失敗");
			}
			
			@Override
			public void onComplete(BillItem billInfo, Result result) 
			{
				LoginUtils.showAlert(InAppPurchaseBase.me, "", "登出成功");
			}
		});
	}
}
