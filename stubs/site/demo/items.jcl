<jcl>
<form title="Form items" valign="top" s19="fg:ffffff;bg:aa3300;f:6">
<p>A paragraph of text.</p>
<p align="1" style="fg:aa0000;bg:ffeecc">A styled paragraph, its text below its place for an image.</p>
<a href="/demo/images" style="fg:007700" focus="bg:ffdd88;bc:aa6600;bw:1|fg:000000;u:1" focused="true">A styled link that has the focus first</a>
<a href="/navigation/init/qeep">A link to the start page</a>
<li>A list entry</li>
<li label="2.">A numbered list entry</li>
<img src="photo.png" w="64"/>
<hr/>
<button id="reload" href="/demo/items">A button</button>
<tab label="Tabs" img="tabs.png" selected="0">
<option href="/demo/items" label="Items"/>
<option href="/demo/images" label="Images"/>
<option href="/demo/subpages" label="Pages"/>
</tab>
<gauge label="A gauge" value="3" max="10"/>
<input id="qty" label="Quantity" value="3" len="4" type="2"/>
<calc clabel="'Price for ' 'qty' @ + ' pieces' +">'qty' @ # 2,50 *</calc>
<select id="color" label="Radio buttons" type="1">
<option value="r">Red</option>
<option value="g" selected="true">Green</option>
<option value="b">Blue</option>
</select>
<select id="extras" label="Check boxes" type="2">
<option value="milk" selected="true">Milk</option>
<option value="sugar">Sugar</option>
</select>
<select id="size" label="Popup" type="4">
<option value="s">Small</option>
<option value="m" selected="true">Medium</option>
<option value="l">Large</option>
</select>
<input id="name" label="Name" value="Joe" len="20"/>
<input id="secret" label="Password" len="8" type="256" flags="1"/>
<textarea id="note" label="Note" flags="1">Some text</textarea>
<lsk label="Back" href="/client/_back"/>
<rsk label="Start" href="/navigation/init/qeep"/>
</form>
</jcl>
