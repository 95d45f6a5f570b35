declare namespace saxon = "http://saxon.sf.net/";
declare function local:title($b as element(book)) as xs:string { string($b/title) };
declare function local:author($b as element(book)) as xs:string { string($b/author) };
declare function local:group($g as element(book)*) { <author books="{count($g)}">{string($g[1]/author)}</author> };
let $byAuthor := saxon:index(//book, saxon:expression("author"))
return
<report>{
  for $b in saxon:find($byAuthor, "Abiteboul")
  return <book year="{$b/@year}" price="{saxon:format-number($b/price, '#,##0.0')}">{
           saxon:call(saxon:function("local:title", 1), $b)
         }</book>,
  saxon:for-each-group(//book, saxon:function("local:author", 1), saxon:function("local:group", 1)),
  <total>{ saxon:try(sum(//price) div count(//book), "no books") }</total>
}</report>
