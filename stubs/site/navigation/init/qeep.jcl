<jcl>
<form title="Joca stand-in" valign="top" s24="a:1" waitscreen="003399,2255aa,4477bb,6699cc,88bbdd,aaccee,ccddee,eeeeff">
<p>Pages of the stand-in server.</p>
<a href="/demo/items">All form items</a>
<a href="/demo/subpages">Sub-pages</a>
<a href="/demo/images">Images</a>
<a href="/demo/timeout">Timeout and follow-up</a>
<a href="/demo/prop">A property</a>
<a href="/demo/submit">Form post</a>
<a href="/demo/order">Order by SMS</a>
<a href="/demo/media">Camera</a>
<a href="/demo/sound">Sound</a>
<a href="/msg">Server message</a>
<a href="/game">Game</a>
<a href="http://example.com/">External site</a>
<a href="/client/about">About (a page in the client)</a>
<hr/>
<a href="/client/exit">Exit</a>
</form>
</jcl>
