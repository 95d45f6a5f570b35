declare variable $who external;
declare function local:fact($n as xs:integer) as xs:integer { if ($n le 1) then 1 else $n * local:fact($n - 1) };
<total who="{$who}">{ sum(for $a in //a return local:fact(xs:integer($a/@n))) }</total>
