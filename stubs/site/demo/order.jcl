<jcl>
<form title="Order by SMS" valign="top">
<p>Each button orders by SMS to 12345 (keyword ORDER), then posts the order.</p>
<button id="ringtone">Order a ringtone</button>
<button id="wallpaper">Order a wallpaper</button>
<lsk/>
</form>
<submit path="/demo/order/result" progresstext="Ordering..." orderSmsShortcode="12345" orderKeyword="ORDER">
<data id="shop" value="standin"/>
</submit>
</jcl>
